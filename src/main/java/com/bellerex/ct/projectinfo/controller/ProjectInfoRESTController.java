/*
 * Exposes three REST calls under rest/projectinfo that hand straight to ProjectInfoService:
 * listing the folders under a path on this machine, saving the project and Vue paths, and reading
 * them back. Each call wraps the service result in R.SUCCESS. On any exception it logs the error
 * and answers R.ERROR(), so callers learn of a failure from the response body.
 */
package com.bellerex.ct.projectinfo.controller;

import com.bellerex.core.logger.LoggerBox;
import com.bellerex.ct.projectinfo.domain.ProjectInfo;
import com.bellerex.ct.projectinfo.service.ProjectInfoService;
import com.bellerex.util.view.R;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 项目信息相关
 */
@RestController
@RequestMapping({"rest/projectinfo"})
public class ProjectInfoRESTController {
    @Autowired
    private ProjectInfoService projectInfoService;

    /**
     * 获取本机的根目录，或某路径下的文件夹
     *
     * @param path 路径，为空时取根目录
     * @return
     */
    @GetMapping(value = "getRootPath")
    public R getRootPath(@RequestParam(value = "path", required = false) String path) {
        try {
            // A missing path parameter reaches the service as null, and the service decides what
            // to list for it.
            return R.SUCCESS(projectInfoService.getRootPath(path));
        } catch (Exception e) {
            // Catching Exception also turns runtime failures into an R.ERROR() body instead of
            // letting them reach Spring's error handling.
            LoggerBox.EXCEPTION_LOGGER.record("获取路径下的文件夹出错", e);
            return R.ERROR();
        }
    }

    /**
     * 保存本机的项目路径及Vue项目路径
     *
     * @param info 项目信息
     * @return
     */
    @PostMapping
    public R post(@RequestBody ProjectInfo info) {
        try {
            return R.SUCCESS(projectInfoService.post(info));
        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("保存项目信息出错", e);
            return R.ERROR();
        }
    }

    /**
     * 获取本机的项目信息
     *
     * @return
     */
    @GetMapping
    public R get() {
        try {
            return R.SUCCESS(projectInfoService.get());
        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("获取项目信息出错", e);
            return R.ERROR();
        }
    }
}
