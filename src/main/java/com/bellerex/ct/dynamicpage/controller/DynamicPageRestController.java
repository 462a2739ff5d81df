/*
 * Exposes the dynamic page operations over REST under a path that carries the list configuration
 * id. Before each handler, parseListConfigInfoId loads that configuration into the model as
 * listConfigInfo, and handlers read it either as a model attribute or from model.asMap(). Handlers
 * wrap service results in R.SUCCESS, or log any exception and answer R.ERROR. The Excel export is
 * different: it streams a workbook straight to the response.
 */
package com.bellerex.ct.dynamicpage.controller;

import cn.hutool.core.io.IoUtil;
import cn.hutool.poi.excel.ExcelWriter;

import com.bellerex.core.logger.LoggerBox;
import com.bellerex.ct.dynamicpage.service.DynamicPageService;
import com.bellerex.ct.listconfiginfo.domain.ListConfigInfo;
import com.bellerex.ct.listconfiginfo.service.ListConfigService;
import com.bellerex.util.date.DateUtil;
import com.bellerex.util.view.Page;
import com.bellerex.util.view.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("rest/ct/dynamicpage/{listConfigInfoId}")
public class DynamicPageRestController {
    @Autowired
    private DynamicPageService dynamicPageService;

    @Autowired
    private ListConfigService listConfigService;

    /**
     * 方法体被调用前，会调用该方法
     * 会解析当前请求的唯一标识符，查找出它对应的配置实体对象
     * @param model
     * @param listConfigInfoId
     * @return
     */
    @ModelAttribute("listConfigInfo")
    public ListConfigInfo parseListConfigInfoId(Model model,@PathVariable("listConfigInfoId") String listConfigInfoId){
        return listConfigService.getById(listConfigInfoId);
    }

    /**
     * Page is bound from request parameters. Exceptions are logged and become a bare R.ERROR, so
     * the client sees no detail.
     */
    @GetMapping(name="动态页获取业务分页列表数据接口")
    public R get(@ModelAttribute("listConfigInfo") ListConfigInfo listConfigInfo
            ,Page page){
        try {
            return R.SUCCESS(dynamicPageService.get(listConfigInfo,page));
        }catch (Exception e){
            LoggerBox.EXCEPTION_LOGGER.record("分页获取业务列表数据出现异常",e);
        }
        return R.ERROR();
    }
    @GetMapping(value="{id}",name="动态页获取单条业务数据接口")
    public R get(Model model,@PathVariable("id") String id){
        try {
            // The model map holds the same object that the @ModelAttribute method stored under
            // this key.
            ListConfigInfo listConfigInfo =(ListConfigInfo) model.asMap().get("listConfigInfo");
            return R.SUCCESS(dynamicPageService.get(listConfigInfo,id));
        }catch (Exception e){
            LoggerBox.EXCEPTION_LOGGER.record("获取单条业务数据出现异常",e);
        }
        return R.ERROR();
    }

    @PostMapping(name="动态页保存单条业务数据接口")
    public R post(Model model,@RequestBody Object entity){
        try {
            // The JSON body is bound as a generic Object and the service converts it to a
            // JSONObject. The service's code and msg map is wrapped in R.SUCCESS even when its
            // code is not 0.
            ListConfigInfo listConfigInfo =(ListConfigInfo) model.asMap().get("listConfigInfo");
            return R.SUCCESS(dynamicPageService.post(listConfigInfo,entity));
        }catch (Exception e){
            LoggerBox.EXCEPTION_LOGGER.record("保存单条业务数据出现异常",e);
        }
        return R.ERROR();
    }
    @PutMapping(value="{id}",name="动态页修改单条业务数据接口")
    public R put(Model model,@PathVariable("id") String id,@RequestBody Object entity){
        try {
            ListConfigInfo listConfigInfo =(ListConfigInfo) model.asMap().get("listConfigInfo");
            return R.SUCCESS(dynamicPageService.put(listConfigInfo,id,entity));
        }catch (Exception e){
            LoggerBox.EXCEPTION_LOGGER.record("修改单条业务数据出现异常",e);
        }
        return R.ERROR();
    }
    @DeleteMapping(name="动态页删除单条业务数据接口")
    public R del(Model model,@RequestParam(value = "id",required=false) String[] ids){
        try {
            ListConfigInfo listConfigInfo =(ListConfigInfo) model.asMap().get("listConfigInfo");
            // ids may arrive as repeated or comma-separated id parameters. Success requires that
            // the affected-row total equal the number of ids.
            if(dynamicPageService.del(listConfigInfo,ids)){
                return R.SUCCESS();
            }else{
                return R.ERROR();
            }
        }catch (Exception e){
            LoggerBox.EXCEPTION_LOGGER.record("修改单条业务数据出现异常",e);
        }
        return R.ERROR();
    }

    @PostMapping("export_excel")
    public void excel(Model model,HttpServletResponse response,Page page) throws UnsupportedEncodingException {
        ListConfigInfo listConfigInfo =(ListConfigInfo) model.asMap().get("listConfigInfo");
        response.setCharacterEncoding("UTF-8");
        response.setContentType("APPLICATION/OCTET-STREAM");
        // The download name is the entity description plus a date formatted yyyyMMdd with .xls,
        // URL-encoded so non-ASCII descriptions survive in the header.
        response.setHeader("Content-Disposition", "attach; filename="+ URLEncoder.encode(listConfigInfo.getBuildEntity().getClassDesc()+"_"+DateUtil.format("yyyyMMdd")+".xls", "UTF-8"));

        ExcelWriter writer = dynamicPageService.exportExcel(listConfigInfo,page);
        try{
            ServletOutputStream outputStream = response.getOutputStream();
            // Headers are already set before the workbook is flushed. If writing fails, the status
            // becomes 500, and the finally block closes the writer either way.
            writer.flush(outputStream, true);
            //此处记得关闭输出Servlet流
            IoUtil.close(outputStream);
        }catch (Exception e){
            LoggerBox.EXCEPTION_LOGGER.record("导出Excel出现错误",e);
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }finally {
            // 关闭writer，释放内存
            writer.close();
        }
    }

    /**
     * 根据结构化数据标识符获取相关的配置数据：包括标识对应的业务实体、业务列表、业务表单数据
     * @return
     */
    @GetMapping(value="getDataModel",name="获取列表、表单配置数据")
    public R getDataModel(Model model,@RequestParam("entityId") String entityId){
        try {
            ListConfigInfo listConfigInfo =(ListConfigInfo) model.asMap().get("listConfigInfo");
            // The entityId query parameter is forwarded to the service as its id argument.
            return R.SUCCESS(dynamicPageService.getDataModel(listConfigInfo,entityId));
        }catch (Exception e){
            LoggerBox.EXCEPTION_LOGGER.record("修改单条业务数据出现异常",e);
        }
        return R.ERROR();
    }
}
