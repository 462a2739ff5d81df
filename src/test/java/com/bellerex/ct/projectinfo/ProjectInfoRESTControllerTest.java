/*
 * Exercises the project-info REST endpoints through the inherited rest and jdbc handles: posting
 * paths, reading them back and listing folders. The post helper always sends the same fixed ip,
 * and the first test shows no row is stored under it; rows are found by NetUtil.getLocalMac()
 * instead. Each test writes under a fresh JUnit temporary folder, so paths differ between runs.
 */
package com.bellerex.ct.projectinfo;

import static org.assertj.core.api.Assertions.assertThat;

import com.bellerex.ct.CtTestBase;
import com.bellerex.ct.projectinfo.domain.ProjectInfo;
import com.bellerex.util.utils.NetUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProjectInfoRESTControllerTest extends CtTestBase {

    @TempDir
    Path tmp;

    private Map<?, ?> post(String path, String vuePath) {
        ProjectInfo info = new ProjectInfo();
        // This ip is a marker value, so the first test can check that nothing is saved under it.
        info.setIp("ignored");
        info.setPath(path);
        info.setVuePath(vuePath);
        return rest.postForObject("/rest/projectinfo", info, Map.class);
    }

    @Test
    void postKeepsOneRowForThisMachineAndASecondPostUpdatesIt() {
        // Two posts from the same machine must leave exactly one row holding the second post's
        // paths, so a repeat post updates the row rather than adding one.
        assertThat(post(tmp + "/a", tmp + "/va").get("code")).isEqualTo(0);
        assertThat(post(tmp + "/b", tmp + "/vb").get("code")).isEqualTo(0);
        assertThat(jdbc.queryForList("select path, vuepath from ct_project_info where ip=?", NetUtil.getLocalMac()))
                .containsExactly(Map.of("path", tmp + "/b", "vuepath", tmp + "/vb"));
        assertThat(jdbc.queryForObject("select count(*) from ct_project_info where ip='ignored'", Integer.class)).isZero();
    }

    @Test
    void getAnswersTheSavedPathsOfThisMachine() {
        post(tmp + "/p", tmp + "/v");
        Map<String, Object> data = (Map<String, Object>) rest.getForObject("/rest/projectinfo", Map.class).get("data");
        assertThat(data).containsEntry("ip", NetUtil.getLocalMac()).containsEntry("path", tmp + "/p").containsEntry("vuePath", tmp + "/v");
    }

    @Test
    void getRootPathAnswersTheRootsOrOnlyTheSubFoldersOfAPath() throws Exception {
        List<Object> roots = (List<Object>) rest.getForObject("/rest/projectinfo/getRootPath", Map.class).get("data");
        // With no path parameter the answer has one entry per filesystem root; the contains check
        // expects a root named "/", as on Unix-like systems.
        assertThat(roots).hasSize(File.listRoots().length).contains(Map.of("path", "/", "name", "/"));
        Files.createDirectories(tmp.resolve("src"));
        // A plain file sits beside the folder and must not be listed, so only src appears in the
        // answer.
        Files.writeString(tmp.resolve("pom.xml"), "x");
        List<Object> subs = (List<Object>) rest.getForObject("/rest/projectinfo/getRootPath?path=" + tmp, Map.class).get("data");
        assertThat(subs).containsExactly(Map.of("path", tmp + "/src", "name", "src"));
        // A path that does not exist answers an empty list rather than an error code.
        assertThat((List<Object>) rest.getForObject("/rest/projectinfo/getRootPath?path=" + tmp + "/none", Map.class).get("data")).isEmpty();
    }
}
