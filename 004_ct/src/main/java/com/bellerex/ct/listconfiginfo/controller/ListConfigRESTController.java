/*
 * Exposes list-configuration operations under /rest/list/config, with each handler passing its
 * path, query or body values to the injected ListConfigService and wrapping the result in
 * R.SUCCESS. Every handler catches any Exception, records it through LoggerBox.EXCEPTION_LOGGER
 * and answers R.ERROR(), so service failures reach the caller inside the R body rather than as a
 * thrown error. The controller holds no state besides the service reference, so handlers need no
 * call order among themselves.
 */
package com.bellerex.ct.listconfiginfo.controller;

import com.bellerex.core.logger.LoggerBox;
import com.bellerex.ct.common.domain.Common;
import com.bellerex.ct.listconfiginfo.domain.ListConfigInfo;
import com.bellerex.ct.listconfiginfo.service.ListConfigService;
import com.bellerex.util.view.Page;
import com.bellerex.util.view.R;
import com.bellerex.util.view.RCode;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 列表配置信息
 *
 */
@RestController
@RequestMapping("/rest/list/config")
public class ListConfigRESTController {
    /**
     * Injected by Spring; every handler delegates its work to this service.
     */
    @Autowired
    private ListConfigService listConfigService;

    /**
     * 读取列表配置，首次加载时自动生成默认配置
     *
     * @return R
     */
    @PostMapping("{entityId}")
    public R get(@PathVariable("entityId") String entityId,
                 @RequestParam(value = "id", required = false) String id) {
        try {
            // When the request has no id query parameter, id is null and is passed to the service
            // in that form, ahead of entityId.
            return R.SUCCESS(listConfigService.getListConfig(id, entityId));
        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("读取列表配置，如果是首次加载列表配置，自动生成默认配置异常", e);
            return R.ERROR();
        }
    }

    /**
     * 列表保存
     *
     * @param listConfigInfo
     * @return R
     */
    @PutMapping("list/{id}")
    public R listConfigPut(@PathVariable("id") String id,
                           @RequestBody ListConfigInfo listConfigInfo) {
        try {
            // The path id names the config to save, whatever id the request body carries.
            listConfigInfo.setId(id);
            listConfigService.saveListConfig(listConfigInfo);
            return R.SUCCESS();
        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("更新列表设置异常", e);
            return R.ERROR();
        }
    }

    /**
     * 单个列表设置
     *
     * @param id
     * @param common
     * @return R
     */
    @PutMapping("field/{id}")
    public R fieldPut(@PathVariable("id") String id,
                      @RequestBody Common common) {
        try {
            // Only configName and value are read from the Common body; the path id selects which
            // field configuration is updated.
            listConfigService.updateFieldConfig(id, common.getConfigName(), common.getValue());
            return R.SUCCESS();
        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("更新列表设置中各字段的配置情况异常", e);
            return R.ERROR();
        }
    }

    /**
     * 所有列表设置
     *
     * @param common
     * @return R
     */
    @PutMapping("allfield")
    public R putallfield(@RequestBody Common common) {
        try {
            // The same configName and boolean flag are applied to each id in getFieldIds; other
            // Common fields are ignored.
            listConfigService.updateAllFieldConfig(common.getFieldIds(), common.getConfigName(), common.isFlag());
            return R.SUCCESS();
        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("更新列表设置中各字段的配置情况异常", e);
            return R.ERROR();
        }
    }

    /**
     * The ids parameter is required, so a request without it is rejected by Spring before this
     * method runs and never reaches the catch below.
     */
    @PutMapping("sort/{configId}")
    public R sortFields(@PathVariable("configId") String configId, @RequestParam("ids") String[] ids) {
        try {
            // The array keeps the order the client sent; for example, ids=a&ids=b or ids=a,b both
            // arrive as [a, b].
            listConfigService.sortFields(configId, ids);
            return R.SUCCESS();
        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("更新列表字段排序异常", e);
            return R.ERROR();
        }
    }

    /**
     * Because id is required, a missing parameter fails in Spring's binding, not in this try
     * block.
     */
    @GetMapping(value = "getById", name = "根据列表配置id获取业务列表配置的详细")
    public R getById(@RequestParam(value = "id", required = true) String listConfigId) {
        try {
            return R.SUCCESS(listConfigService.getById(listConfigId));
        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("根据列表配置信息id，获取业务的列表和表单配置详情出现异常", e);
            return R.ERROR();
        }
    }

    @GetMapping(name = "分页取得多条业务配置数据")
    public R get(Page page) {
        try {
            return R.SUCCESS(listConfigService.getPage(page));
        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("取得分页数据出错", e);
            return R.ERROR();
        }
    }

    /**
     * Also binds Page from query parameters and hands it to the service unchanged.
     */
    @GetMapping(value = "getAll", name = "取得全部业务配置数据")
    public R getAll(Page page) {
        try {
            return R.SUCCESS(listConfigService.getAll(page));
        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("取得全部数据出错", e);
            return R.ERROR();
        }
    }

    @RequestMapping(value = "{id}", method = RequestMethod.DELETE, name = "删除业务配置")
    public R delete(@PathVariable("id") String id) {
        try {
            // A false result is reported with RCode.RELATION_EXCEPTION instead of the generic
            // error, and success passes HttpStatus.OK as the argument to R.SUCCESS.
            if (listConfigService.deleteListConfig(id)) {
                return R.SUCCESS(HttpStatus.OK);
            } else {
                return R.ERROR(RCode.RELATION_EXCEPTION);
            }
        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("删除业务配置出错", e);
            return R.ERROR();
        }
    }


    @RequestMapping(value = "getRelatableField/{buildEntityId}",
            method = RequestMethod.GET, name = "根据实体id获取有关联的字段")
    public R getRelatableField(@PathVariable("buildEntityId") String buildEntityId){
        try {
            return R.SUCCESS(listConfigService.getRelatableFields(buildEntityId));
        }catch (Exception e){
            LoggerBox.EXCEPTION_LOGGER.record("根据实体id获取有关联的字段出错",e);
            return R.ERROR();
        }
    }

    @RequestMapping(value="getFieldInfoByRelaentityid/{relaentityid}",
            method = RequestMethod.GET,name="根据字段关联的实体查询该实体的字段信息")
    public R getFieldInfoByRelaentityid(@PathVariable("relaentityid") String relaEntityId){
        try {
            return R.SUCCESS(listConfigService.getFieldInfo(relaEntityId));
        }catch (Exception e){
            LoggerBox.EXCEPTION_LOGGER.record("根据字段关联的实体查询该实体的字段信息",e);
            return R.ERROR();
        }
    }

    @RequestMapping(value = "addListConfigField",method = RequestMethod.POST,name="添加列表字段配置与表单字段配置")
    public R addListConfigField(@RequestBody ListConfigInfo listConfigInfo)  {
        try {
            // Only fieldConfigList and id are read from the body; id names the list configuration
            // that receives the new field configurations.
            return R.SUCCESS(listConfigService.addFieldConfig(listConfigInfo.getFieldConfigList(),listConfigInfo.getId()));
        }catch (Exception e){
            LoggerBox.EXCEPTION_LOGGER.record("添加列表字段配置与表单字段配置",e);
            return R.ERROR();
        }
    }

    @DeleteMapping(value = "delListConfigField",name = "删除列表字段配置与表单字段配置")
    public R delListConfigField(@RequestParam("id") String id){
        try {
            // A count of zero gets the same R.ERROR() as an exception, but nothing is logged in
            // that case.
            if(listConfigService.deleteFieldConfig(id)>0){
                return R.SUCCESS();
            }else {
                return R.ERROR();
            }
        }catch (Exception e){
            LoggerBox.EXCEPTION_LOGGER.record("删除列表字段配置与表单字段配置",e);
            return R.ERROR();
        }
    }

    @RequestMapping(value = "copyListConfigInfo",method = RequestMethod.POST,name="复制列表配置信息")
    public R copyListConfigInfo(@RequestParam("listConfigInfoId") String listConfigInfoId)  {
        try {
            // Whatever the service returns for the copy is sent back as the success data.
            return R.SUCCESS(listConfigService.copyListConfigInfo(listConfigInfoId));
        }catch (Exception e){
            LoggerBox.EXCEPTION_LOGGER.record("复制列表配置信息出错",e);
            return R.ERROR();
        }
    }

    @RequestMapping(value = "updateListConfig",method = RequestMethod.POST,name = "整体修改列表配置与表单配置信息及表单验证")
    public R updateListConfig(@RequestBody ListConfigInfo listConfigInfo ){
        try {
            // The whole body goes to the service as received; unlike listConfigPut, the id is
            // taken from the body, not from the path.
            return R.SUCCESS(listConfigService.updateListConfig(listConfigInfo));
        }catch (Exception e){
            LoggerBox.EXCEPTION_LOGGER.record("整体修改列表配置与表单配置信息及表单验证出错",e);
            return R.ERROR();
        }
    }

}
