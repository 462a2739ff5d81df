<#if controllerPackageName?has_content>
package ${controllerPackageName};

</#if>
import ${entityPath};
<#if servicePackageName?has_content && servicePackageName != (controllerPackageName!"")>
import ${servicePackageName}.${serviceName};
</#if>
import com.bellerex.core.logger.LoggerBox;
import com.bellerex.util.view.Page;
import com.bellerex.util.view.R;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * ${(entityBusiness.name)!entityName}相关
 */
@RestController
@RequestMapping({"${requestMappingStr}"})
public class ${restControllerName} {
    @Autowired
    private ${serviceName} service;

    /**
     * 分页查询列表数据
     */
    @GetMapping
    public R get(Page page) {
        try {
            return R.SUCCESS(service.findPage(page));
        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("分页查询${(entityBusiness.name)!entityName}出错", e);
            return R.ERROR();
        }
    }

    /**
     * 根据id查询
     */
    @GetMapping(value = "{id}")
    public R get(@PathVariable("id") String id) {
        try {
            return R.SUCCESS(service.get(id));
        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("查询${(entityBusiness.name)!entityName}出错", e);
            return R.ERROR();
        }
    }

    /**
     * 新增
     */
    @PostMapping
    public R post(@RequestBody ${entityName} entity) {
        try {
            return R.SUCCESS(service.add(entity));
        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("新增${(entityBusiness.name)!entityName}出错", e);
            return R.ERROR();
        }
    }

    /**
     * 修改，请求体带id
     */
    @PutMapping
    public R put(@RequestBody ${entityName} entity) {
        try {
            return R.SUCCESS(service.modify(entity));
        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("修改${(entityBusiness.name)!entityName}出错", e);
            return R.ERROR();
        }
    }

    /**
     * 删除
     */
    @DeleteMapping(value = "{id}")
    public R delete(@PathVariable("id") String id) {
        try {
            return R.SUCCESS(service.delete(id));
        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("删除${(entityBusiness.name)!entityName}出错", e);
            return R.ERROR();
        }
    }
}
