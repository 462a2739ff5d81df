/*
 * Exposes the list-configuration REST endpoints under /rest/list/config, turning path, query and
 * body values into calls on ListConfigService, except the whole-config update, which goes to
 * ListConfigInfoService. The controller keeps no state of its own beyond the two injected
 * services, so any ordering between calls is up to the services. Every handler wraps its work in a
 * try/catch on Exception: it logs failures through LoggerBox.EXCEPTION_LOGGER and answers with
 * R.ERROR(), so clients get an error envelope rather than an exception. Successful results are
 * wrapped in R.SUCCESS, with or without a payload.
 */
package com.bellerex.ct.listconfiginfo.controller;

import com.bellerex.core.logger.LoggerBox;
import com.bellerex.ct.common.domain.Common;
import com.bellerex.ct.listconfiginfo.domain.ListConfigInfo;
import com.bellerex.ct.listconfiginfo.service.ListConfigInfoService;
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

@RestController
@RequestMapping(value = {"/rest/list/config"})
public class ListConfigRESTController {
   @Autowired
   private ListConfigService listConfigService;
   @Autowired
   private ListConfigInfoService listConfigInfoService;

   // A POST on the entity path reads a configuration rather than creating one; the optional id
   // goes first and entityId second in the service call, so swapping them would look up the wrong
   // record.
   @PostMapping({"{entityId}"})
   public R get(@PathVariable("entityId") String entityId, @RequestParam(value = "id",required = false) String id) {
      try {
         return R.SUCCESS(this.listConfigService.get(id,entityId));
      } catch (Exception e) {
         LoggerBox.EXCEPTION_LOGGER.record("读取列表配置，如果是首次加载列表配置，自动生成默认配置异常", e);
         return R.ERROR();
      }
   }

   // The path id names the config to update, whatever id the body carries.
   @PutMapping({"list/{id}"})
   public R listConfigPut(@PathVariable("id") String id, @RequestBody ListConfigInfo listConfig) {
      try {
         // The id is overwritten before the service call so that putListConfig works on the record
         // the URL names.
         listConfig.setId(id);
         this.listConfigService.putListConfig(listConfig);
         return R.SUCCESS();
      } catch (Exception e) {
         LoggerBox.EXCEPTION_LOGGER.record("更新列表设置异常", e);
         return R.ERROR();
      }
   }

   @PutMapping({"field/{id}"})
   public R fieldPut(@PathVariable("id") String id, @RequestBody Common common) {
      try {
         // Only configName and value are read from the body, so one call changes one setting of
         // one field config.
         this.listConfigService.putfield(id, common.getConfigName(), common.getValue());
         return R.SUCCESS();
      } catch (Exception e) {
         LoggerBox.EXCEPTION_LOGGER.record("更新列表设置中各字段的配置情况异常", e);
         return R.ERROR();
      }
   }

   @PutMapping({"allfield"})
   public R putallfield(@RequestBody Common common) {
      try {
         // Applies one boolean setting, named by configName, to every field id in the list in a
         // single call, e.g. switching a display option on for all selected columns.
         this.listConfigService.putallfield(common.getFieldIds(),common.getConfigName(), common.isFlag());
         return R.SUCCESS();
      } catch (Exception e) {
         LoggerBox.EXCEPTION_LOGGER.record("更新列表设置中各字段的配置情况异常", e);
         return R.ERROR();
      }
   }


   @PutMapping({"sort/{configId}"})
   public R sortFields(@PathVariable("configId") String configId, @RequestParam(value = "ids") String[] ids) {
      try {
         this.listConfigService.sortField(configId,ids);
         return R.SUCCESS();
      } catch (Exception e) {
         LoggerBox.EXCEPTION_LOGGER.record("更新列表字段排序异常", e);
         return R.ERROR();
      }
   }

   @GetMapping(value = {"getById"},name = "根据列表配置id获取业务列表配置的详细")
   public R getById(@RequestParam(value = "id",required = true) String id) {
      try {
         return R.SUCCESS(this.listConfigService.getById(id));
      } catch (Exception e) {
         LoggerBox.EXCEPTION_LOGGER.record("根据列表配置信息id，获取业务的列表和表单配置详情出现异常", e);
         return R.ERROR();
      }
   }

   // With no path of its own this handler answers GET on the base path; it binds Page from query
   // parameters, and the POST handler above shares its name only by overloading.
   @GetMapping(name = "分页取得多条业务配置数据")
   public R get(Page page) {
      try {
         return R.SUCCESS(this.listConfigService.get(page));
      } catch (Exception e) {
         LoggerBox.EXCEPTION_LOGGER.record("取得分页数据出错", e);
         return R.ERROR();
      }
   }

   @GetMapping(value = {"getAll"},name = "取得全部业务配置数据")
   public R getAll(Page page) {
      try {
         return R.SUCCESS(this.listConfigService.getAll(page));
      } catch (Exception e) {
         LoggerBox.EXCEPTION_LOGGER.record("取得全部数据出错", e);
         return R.ERROR();
      }
   }

   @RequestMapping(value = {"{id}"}, method = RequestMethod.DELETE,name = "删除业务配置")
   public R delete(@PathVariable("id") String id) {
      try {
         // A false result is kept apart from a failure: it returns RCode.RELATION_EXCEPTION, while
         // a thrown exception gives a plain R.ERROR().
         if (this.listConfigService.delete(id)) {
            // The payload here is the HttpStatus.OK constant inside the success envelope, not the
            // HTTP status set on the response.
            return R.SUCCESS(HttpStatus.OK);
         } else {
            return R.ERROR(RCode.RELATION_EXCEPTION);
         }
      } catch (Exception e) {
         LoggerBox.EXCEPTION_LOGGER.record("删除业务配置出错", e);
         return R.ERROR();
      }
   }

   @RequestMapping(value = {"getRelatableField/{buildEntityId}"}, method = RequestMethod.GET,name = "根据实体id获取有关联的字段")
   public R getRelatableField(@PathVariable("buildEntityId") String buildEntityId) {
      try {
         return R.SUCCESS(this.listConfigService.getRelatableField(buildEntityId));
      } catch (Exception e) {
         LoggerBox.EXCEPTION_LOGGER.record("根据实体id获取有关联的字段出错", e);
         return R.ERROR();
      }
   }


   @RequestMapping(value = {"getFieldInfoByRelaentityid/{relaentityid}"}, method = RequestMethod.GET,name = "根据字段关联的实体查询该实体的字段信息")
   public R getFieldInfoByRelaentityid(@PathVariable("relaentityid") String relaentityid) {
      try {
         return R.SUCCESS(this.listConfigService.getFieldInfoByRelaentityid(relaentityid));
      } catch (Exception e) {
         LoggerBox.EXCEPTION_LOGGER.record("根据字段关联的实体查询该实体的字段信息", e);
         return R.ERROR();
      }
   }


   @RequestMapping(value = {"addListConfigField"}, method = RequestMethod.POST,name = "添加列表字段配置与表单字段配置")
   public R addListConfigField(@RequestBody ListConfigInfo listconfiginfo) {
      try {
         // Only fieldConfigList and id are taken from the body; the id picks the list
         // configuration that the new field configs are added to.
         return R.SUCCESS(this.listConfigService.addListConfigField(listconfiginfo.getFieldConfigList(),listconfiginfo.getId()));
      } catch (Exception e) {
         LoggerBox.EXCEPTION_LOGGER.record("添加列表字段配置与表单字段配置", e);
         return R.ERROR();
      }
   }

   @DeleteMapping(value = {"delListConfigField"},name = "删除列表字段配置与表单字段配置")
   public R delListConfigField(@RequestParam("id") String id) {
      try {
         // A count of 0 yields R.ERROR() without a log entry, so a client cannot tell a missing id
         // from an exception.
         if (this.listConfigService.delListConfigField(id) > 0) {
            return R.SUCCESS();
         } else {
            return R.ERROR();
         }

      } catch (Exception e) {
         LoggerBox.EXCEPTION_LOGGER.record("删除列表字段配置与表单字段配置", e);
         return R.ERROR();
      }
   }
   @RequestMapping(value = {"copyListConfigInfo"},method = RequestMethod.POST,name = "复制列表配置信息")
   public R copyListConfigInfo(@RequestParam(value = "listConfigInfoId",required = true) String listConfigInfoId){
      try {
         return R.SUCCESS(this.listConfigService.copyListConfigInfo(listConfigInfoId));
      }catch (Exception e) {
         LoggerBox.EXCEPTION_LOGGER.record("复制列表配置信息出错", e);
         return R.ERROR();
      }
   }

   // Unlike the other handlers, the whole-config save goes through ListConfigInfoService and
   // returns its result.
   @RequestMapping(value = {"updateListConfig"},method = RequestMethod.POST,name = "整体修改列表配置与表单配置信息及表单验证")
   public R updateListConfig(@RequestBody ListConfigInfo listConfigInfo){
      try {
         return R.SUCCESS(this.listConfigInfoService.saveListConfigInfo(listConfigInfo));
      }catch (Exception e) {
         LoggerBox.EXCEPTION_LOGGER.record("整体修改列表配置与表单配置信息及表单验证出错", e);
         return R.ERROR();
      }
   }
}
