/*
 * Static file helpers with no shared state. zipFile walks a file or folder tree into a
 * ZipOutputStream, download streams one file to an HTTP response as an attachment, and delete
 * removes a tree bottom-up. zipFile only closes entries and never the stream, so the caller owns
 * the stream.
 */
package com.bellerex.ct.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletResponse;

/**
 * 文件压缩、下载与删除
 */
public class DownloadUtil {

    /**
     * 把文件或文件夹（含子文件夹）以name为路径写入压缩流
     */
    public static void zipFile(File file, String name, ZipOutputStream zos) throws IOException {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            // An empty folder, or one whose listing comes back null, still gets an entry ending in
            // '/', so the folder survives in the archive.
            if (children == null || children.length == 0) {
                zos.putNextEntry(new ZipEntry(name + "/"));
                zos.closeEntry();
                return;
            }
            for (File child : children) {
                // Entry names grow by '/' plus the child's name: folder a holding b.txt, zipped
                // under the name 'a', gives the entry 'a/b.txt'.
                zipFile(child, name + "/" + child.getName(), zos);
            }
        } else {
            zos.putNextEntry(new ZipEntry(name));
            Files.copy(file.toPath(), zos);
            zos.closeEntry();
        }
    }

    /**
     * 把文件作为附件写入响应
     */
    public static void download(String path, String fileName, HttpServletResponse response) throws IOException {
        File file = new File(path);
        response.setContentType("application/octet-stream");
        response.setHeader("Content-Disposition", "attachment; filename=" + URLEncoder.encode(fileName, "UTF-8"));
        // A missing file reports length 0, and the FileInputStream below then throws
        // FileNotFoundException.
        response.setContentLengthLong(file.length());
        try (InputStream in = new FileInputStream(file)) {
            OutputStream out = response.getOutputStream();
            in.transferTo(out);
            out.flush();
        }
    }

    /**
     * 删除文件或文件夹（含其内容）
     */
    public static void delete(File file) {
        // listFiles is null for a plain file, so the loop is skipped for files. Folders empty
        // their children first, because File.delete fails on a folder that is not empty.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
