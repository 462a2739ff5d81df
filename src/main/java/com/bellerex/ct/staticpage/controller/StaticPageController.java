/*
 * REST endpoints for the code generator. They forward an entity id, a record id and a Conf of
 * output paths to StaticPageService. createEntityFile writes the generated files where Conf
 * points. getConf returns the stored path settings. download writes the files into a temporary
 * folder, zips it, streams the zip to the client, and then deletes both the folder and the zip.
 */
package com.bellerex.ct.staticpage.controller;

import com.bellerex.core.logger.LoggerBox;
import com.bellerex.ct.staticpage.domain.Conf;
import com.bellerex.ct.staticpage.service.StaticPageService;
import com.bellerex.ct.util.DownloadUtil;
import com.bellerex.util.view.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.UUID;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/rest/static")
public class StaticPageController {

	@Autowired
	private StaticPageService staticPageService;

	/**
	 * 生成后台代码文件
	 * 
	 * @param entityId
	 * @param id
	 * @param conf
	 * @return
	 */
	@PostMapping(value = "createfile/{entityId}/{id}")
	public R createEntityFile(@PathVariable("entityId") String entityId, @PathVariable("id") String id,
			@RequestBody Conf conf) {
		R r;
		try {
			// The service receives id before entityId, the reverse of the path order.
			staticPageService.createComponent(id, entityId, conf);
			r = R.SUCCESS();
		} catch (Exception e) {
			LoggerBox.EXCEPTION_LOGGER.record("生成控制器、服务类文件出现异常", e);
			// Any exception is logged and reported as a generic error result.
			r = R.ERROR();
		}
		return r;

	}

	/**
	 * 获取生成的路径
	 * 
	 * @param entityId
	 */
	@GetMapping("getConf")
	public R getConf(@RequestParam("id") String entityId) {
		R r;
		try {
			Conf conf = staticPageService.getConf(entityId);
			r = R.SUCCESS(conf);
		} catch (Exception e) {
			LoggerBox.EXCEPTION_LOGGER.record("获取生成路径配置异常", e);
			r = R.ERROR();
		}
		return r;

	}

	@RequestMapping(method = RequestMethod.POST, value = "/download/{entityId}/{id}", name = "生成配置文件下载")
	public void download(@PathVariable("entityId") String entityId, @PathVariable("id") String id,
			@RequestBody Conf conf, HttpServletResponse response) throws Exception {
		BufferedOutputStream bos = null;
		try {
			// A random UUID without dashes (32 hex chars) names both the temporary folder and the
			// zip, so concurrent downloads do not clash.
			final String suffix = UUID.randomUUID().toString().replaceAll("-", "");
			final String tempPath = conf.getVuePath();
			// 先生成文件在一起
			conf.setServicePath(tempPath + "/" + suffix + "/");
			conf.setControllerPath(tempPath + "/" + suffix + "/");
			// Empty packages keep the generated Java files directly in the temporary folder.
			conf.setControllerPackage("");
			conf.setServicePackage("");
			conf.setVuePath(tempPath + "/" + suffix + "/" + "vue" + "/");

			staticPageService.createComponent(id, entityId, conf);

			File dirFile = new File(conf.getServicePath());

			bos = new BufferedOutputStream(new FileOutputStream(new File(tempPath + "/" + suffix + ".zip")));

			ZipOutputStream zos = new ZipOutputStream(bos);

			// 压缩
			DownloadUtil.zipFile(dirFile, dirFile.getName(), zos);

			// The zip must be closed before it is streamed, or the file may be incomplete.
			zos.close();

			DownloadUtil.download(tempPath + "/" + suffix + ".zip", suffix + ".zip", response);
			DownloadUtil.delete(new File(tempPath + "/" + suffix + ".zip"));

			DownloadUtil.delete(new File(tempPath + "/" + suffix));
		} catch (Exception e) {
			LoggerBox.EXCEPTION_LOGGER.record("文件下载异常", e);
			// Errors are only logged and sent as status 500, with no response body.
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		} finally {
			if (bos != null) {
				// Closes the file stream on every path, including when an error is thrown before
				// the zip stream is closed.
				bos.close();
			}

		}

	}

}
