/*
 * Exposes the REST endpoints for entity definitions under rest/buildentity: paged and keyword
 * search, enabling or disabling an entity, saving an entity with its fields, deleting, generating
 * the entity class file, and creating or completing the entity's table. Each handler passes its
 * bound parameters straight to BuildEntityService and wraps the result in R.SUCCESS. Any exception
 * is recorded through LoggerBox.EXCEPTION_LOGGER and answered with R.ERROR(), so a failure never
 * leaves the handler as an exception. The controller holds no state of its own beyond the injected
 * service.
 */
package com.bellerex.ct.buildentity.controller;

import com.bellerex.core.logger.LoggerBox;
import com.bellerex.ct.buildentity.domain.BuildEntity;
import com.bellerex.ct.buildentity.service.BuildEntityService;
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
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 实体定义相关
 */
@RestController
@RequestMapping({"rest/buildentity"})
public class BuildEntityRESTController {
    // The single service every handler delegates to; the controller has no other collaborator.
    @Autowired
    private BuildEntityService buildEntityService;

    /**
     * 分页查询实体，关键字匹配表名或描述
     *
     * @param page  分页及查询条件
     * @param query 关键字
     * @return
     */
    @GetMapping(value = "findPage")
    public R findPage(Page page, @RequestParam(value = "query", required = false) String query) {
        // Page is bound from the request's query parameters. query is optional and reaches the
        // service as null when it is absent.
        try {
            return R.SUCCESS(buildEntityService.findPage(page, query));
        } catch (Exception e) {
            // The exception is logged and swallowed here, so the caller sees only R.ERROR() and
            // must check the logs for the cause.
            LoggerBox.EXCEPTION_LOGGER.record("分页查询实体出错", e);
            return R.ERROR();
        }
    }

    /**
     * 查询已启用的实体
     *
     * @param query 关键字
     * @return
     */
    @GetMapping(value = "findActivedBySearch")
    public R findActivedBySearch(@RequestParam(value = "query", required = false) String query) {
        try {
            // When query is omitted the service receives null, and how it treats that is left to
            // the service.
            return R.SUCCESS(buildEntityService.findActivedBySearch(query));
        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("查询已启用的实体出错", e);
            return R.ERROR();
        }
    }

    /**
     * 设置实体的启用状态
     *
     * @param id      实体id
     * @param actived 是否启用
     * @return
     */
    @PutMapping(value = "updateActived/{id}")
    public R updateActived(@PathVariable("id") String id, @RequestParam("actived") boolean actived) {
        // Unlike query elsewhere, actived is required. Spring rejects a request without it, or
        // with a value it cannot read as a boolean, before this method runs.
        try {
            return R.SUCCESS(buildEntityService.updateActived(id, actived));
        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("设置实体启用状态出错", e);
            return R.ERROR();
        }
    }

    /**
     * 按关键字查询实体，关键字匹配包名、描述或类名
     *
     * @param query 关键字
     * @return
     */
    @GetMapping(value = "findBySearch")
    public R findBySearch(@RequestParam(value = "query", required = false) String query) {
        try {
            return R.SUCCESS(buildEntityService.findBySearch(query));
        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("按关键字查询实体出错", e);
            return R.ERROR();
        }
    }

    /**
     * 保存实体及其字段
     *
     * @param entity 实体及字段列表
     * @return
     */
    @PostMapping(value = "saveEntity")
    public R saveEntity(@RequestBody BuildEntity entity) {
        try {
            // The whole entity, including fieldInfoList, arrives as one JSON body. Saving the
            // entity and saving its fields are both left to the service.
            return R.SUCCESS(buildEntityService.saveEntity(entity));
        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("保存实体出错", e);
            return R.ERROR();
        }
    }

    /**
     * 根据id获取实体
     *
     * @param id 实体id
     * @return
     */
    @GetMapping(value = "findById/{id}")
    public R findById(@PathVariable("id") String id) {
        try {
            return R.SUCCESS(buildEntityService.findById(id));
        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("根据id获取实体出错", e);
            return R.ERROR();
        }
    }

    /**
     * 批量删除实体及其列表配置
     *
     * @param ids 实体id
     * @return
     */
    @DeleteMapping(value = "deleteEntities")
    public R deleteEntities(@RequestParam("ids") String[] ids) {
        try {
            // Spring binds ids from repeated ids parameters or from a single comma-separated
            // value, so both ids=a&ids=b and ids=a,b give two ids.
            return R.SUCCESS(buildEntityService.deleteEntities(ids));
        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("删除实体出错", e);
            return R.ERROR();
        }
    }

    /**
     * 实体类文件是否可以生成（文件尚不存在）
     *
     * @param id 实体id
     * @return
     */
    @GetMapping(value = "canGenerate/{id}")
    public R canGenerate(@PathVariable("id") String id) {
        try {
            // Only answers whether generation is possible. It does not create anything, so a
            // client can call it before createfile.
            return R.SUCCESS(buildEntityService.canGenerate(id));
        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("判断实体类文件是否可以生成出错", e);
            return R.ERROR();
        }
    }

    /**
     * 生成实体类文件
     *
     * @param id          实体id
     * @param basePackage 包下的子目录
     * @return
     */
    @PostMapping(value = "createfile/{id}")
    public R createfile(@PathVariable("id") String id,
                        @RequestParam(value = "basePackage", required = false, defaultValue = "") String basePackage) {
        // basePackage defaults to an empty string, so the service never receives null for it.
        try {
            // generateEntityFile returns nothing, so a successful call answers with an R.SUCCESS()
            // that carries no data.
            buildEntityService.generateEntityFile(id, basePackage);
            return R.SUCCESS();
        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("生成实体类文件出错", e);
            return R.ERROR();
        }
    }

    /**
     * 按实体字段建表
     *
     * @param id 实体id
     * @return
     */
    @PostMapping(value = "createTable/{id}")
    public R createTable(@PathVariable("id") String id) {
        try {
            // The table is built from the entity's stored field definitions, so the fields must be
            // saved through saveEntity first.
            return R.SUCCESS(buildEntityService.createTable(id));
        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("建表出错", e);
            return R.ERROR();
        }
    }

    /**
     * 查找表中缺少的字段，executeSql为true时补上
     *
     * @param id         实体id
     * @param executeSql 是否补上缺少的列
     * @return
     */
    @PostMapping(value = "addMissingColumns/{id}")
    public R addMissingColumns(@PathVariable("id") String id,
                               @RequestParam(value = "executeSql", required = false, defaultValue = "false") boolean executeSql) {
        // executeSql defaults to false when the parameter is absent, so a plain call leaves the
        // table unchanged.
        try {
            return R.SUCCESS(buildEntityService.addMissingColumns(id, executeSql));
        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("补充表中缺少的列出错", e);
            return R.ERROR();
        }
    }
}
