/*
 * Drives code generation for one entity from end to end. setUp saves a fresh entity and its list
 * configuration and points project info at temporary folders. The tests then read the generation
 * settings from getConf, write files with createfile, fetch them as a zip with download, and call
 * the service's path helpers directly. conf() needs entityId from setUp, and createfile and
 * download need both entityId and listConfigId. A random eight-character suffix in the class,
 * package and table names keeps each test's entity apart from rows left in the database by other
 * tests.
 */
package com.bellerex.ct.staticpage;

import static org.assertj.core.api.Assertions.assertThat;

import com.bellerex.ct.CtTestBase;
import com.bellerex.ct.buildentity.domain.BuildEntity;
import com.bellerex.ct.buildentity.service.BuildEntityService;
import com.bellerex.ct.fieldinfo.domain.FieldInfo;
import com.bellerex.ct.projectinfo.domain.ProjectInfo;
import com.bellerex.ct.staticpage.domain.Conf;
import com.bellerex.ct.staticpage.service.StaticPageService;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;

class StaticPageControllerTest extends CtTestBase {

    @Autowired
    private BuildEntityService buildEntityService;
    @Autowired
    private StaticPageService staticPageService;

    @TempDir
    Path tmp;

    /**
     * Set by setUp for each test. name is "Note" plus the suffix, and the tests get the suffix
     * back with name.substring(4).
     */
    private String name;
    private String entityId;
    private String listConfigId;

    private static FieldInfo field(String name, String description, String type) {
        FieldInfo f = new FieldInfo();
        f.setName(name);
        f.setDescription(description);
        f.setType(type);
        f.setLength("50");
        return f;
    }

    /** An entity with two fields, its list configuration, and project info pointing at empty folders. */
    @BeforeEach
    void setUp() {
        // The dashes are removed before cutting, so the suffix is eight hex digits and fits into
        // Java package, class and table names.
        String suffix = UUID.randomUUID().toString().replace("-", "").substring(0, 8);
        name = "Note" + suffix;
        BuildEntity entity = new BuildEntity();
        entity.setPackageName("com.dvp.g" + suffix + ".domain");
        entity.setClassName(name);
        entity.setClassDesc("便签");
        entity.setTableName("t_note_" + suffix);
        // The two fields have different types, String and int, so the generated pages can be
        // checked for both.
        entity.setFieldInfoList(new ArrayList<>(List.of(field("title", "标题", "String"), field("amount", "数量", "int"))));
        entityId = buildEntityService.saveEntity(entity).getId();
        // Posting with no body creates the list configuration for the entity. The id in the
        // answer's data is needed by the createfile and download URLs.
        Map<?, ?> config = rest.postForObject("/rest/list/config/" + entityId, null, Map.class);
        listConfigId = (String) ((Map<?, ?>) config.get("data")).get("id");
        ProjectInfo info = new ProjectInfo();
        info.setPath(tmp.resolve("proj").toString());
        info.setVuePath(tmp.resolve("vue").toString());
        // Checking the code makes setUp fail at once if the project info was not saved, since
        // getConf builds its paths from it.
        assertThat(rest.postForObject("/rest/projectinfo", info, Map.class).get("code")).isEqualTo(0);
    }

    /**
     * Reads the answer into ConfAnswer, so data comes back as a typed Conf that tests can change
     * and post back.
     */
    private Conf conf() {
        return rest.getForObject("/rest/static/getConf?id=" + entityId, ConfAnswer.class).data;
    }

    /**
     * Public fields let the JSON converter fill code and data without setters.
     */
    static class ConfAnswer {
        public int code;
        public Conf data;
    }

    @Test
    void getConfNamesTheClassesAndPathsFromTheEntityAndTheProjectInfo() {
        Conf conf = conf();
        // Example: with suffix 1a2b3c4d the entity package is com.dvp.g1a2b3c4d.domain. pkg is
        // then com.dvp.g1a2b3c4d and the service package is com.dvp.g1a2b3c4d.service.
        String pkg = "com.dvp.g" + name.substring(4);
        assertThat(conf.getServicePackage()).isEqualTo(pkg + ".service");
        assertThat(conf.getServiceClass()).isEqualTo(name + "Service");
        assertThat(conf.getControllerPackage()).isEqualTo(pkg + ".controller");
        assertThat(conf.getRestControllerClass()).isEqualTo(name + "RESTController");
        assertThat(conf.getControllerRequest()).isEqualTo(name.toLowerCase());
        // The service and controller share the project path plus /src/main/java/, with a trailing
        // slash.
        assertThat(conf.getServicePath()).isEqualTo(tmp.resolve("proj") + "/src/main/java/");
        assertThat(conf.getControllerPath()).isEqualTo(conf.getServicePath());
        // The Vue pages get their own folder, named after the class, under the vue path.
        assertThat(conf.getVuePath()).isEqualTo(tmp.resolve("vue") + "/" + name);
        // An unknown id answers code 1 rather than throwing.
        assertThat(rest.getForObject("/rest/static/getConf?id=none", Map.class).get("code")).isEqualTo(1);
    }

    @Test
    void createfileWritesTheServiceTheControllerAndFourVuePagesNamingTheEntityAndItsFields() throws Exception {
        Conf conf = conf();
        Map<?, ?> answer = rest.postForObject("/rest/static/createfile/" + entityId + "/" + listConfigId, conf, Map.class);
        assertThat(answer.get("code")).isEqualTo(0);
        // The package dots become folders under src/main/java, matching what
        // getFilePathFromPackageName gives in the last test.
        Path java = tmp.resolve("proj/src/main/java/com/dvp/g" + name.substring(4));
        String service = Files.readString(java.resolve("service/" + name + "Service.java"));
        assertThat(service).contains("package " + conf.getServicePackage() + ";", "class " + name + "Service extends BaseService",
                "import " + conf.getServicePackage().replace("service", "domain") + "." + name + ";", "t_note_");
        String controller = Files.readString(java.resolve("controller/" + name + "RESTController.java"));
        assertThat(controller).contains("package " + conf.getControllerPackage() + ";", "@RequestMapping({\"" + name.toLowerCase() + "\"})",
                "import " + conf.getServicePackage() + "." + name + "Service;", "class " + name + "RESTController");
        Path vue = tmp.resolve("vue/" + name);
        assertThat(Files.readString(vue.resolve("list.vue"))).contains("prop=\"title\" label=\"标题\"", "prop=\"amount\" label=\"数量\"");
        assertThat(Files.readString(vue.resolve("detail.vue"))).contains("label=\"标题\">{{ entity.title }}", "entity.amount");
        for (String page : List.of("add.vue", "edit.vue")) {
            // Add and edit pages must bind both fields and call the lower-cased class name path.
            // No input on them may bind entity.id.
            assertThat(Files.readString(vue.resolve(page))).contains("v-model=\"entity.title\"", "v-model=\"entity.amount\"", "/" + name.toLowerCase())
                    .doesNotContain("entity.id\"");
        }
    }

    @Test
    void downloadAnswersAZipOfTheSixFilesAndRemovesTheTemporaryOnes() throws Exception {
        Conf conf = conf();
        // The vue path is moved to a separate dl folder, so the later check can see that the files
        // written there are removed.
        conf.setVuePath(tmp.resolve("dl").toString());
        ResponseEntity<byte[]> answer = rest.postForEntity("/rest/static/download/" + entityId + "/" + listConfigId, conf, byte[].class);
        List<String> names = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(answer.getBody()))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                // Entry names may start with a folder of 32 hex digits. Removing it lets the names
                // be compared without it.
                names.add(e.getName().replaceFirst("^[0-9a-f]{32}/", ""));
                if (e.getName().endsWith("Service.java")) {
                    // Unlike the file written by createfile, the zipped service file has no
                    // package line.
                    assertThat(new String(zip.readAllBytes(), "UTF-8")).contains("class " + name + "Service").doesNotContain("package");
                }
            }
        }
        assertThat(names).containsExactlyInAnyOrder(name + "Service.java", name + "RESTController.java",
                "vue/list.vue", "vue/detail.vue", "vue/add.vue", "vue/edit.vue");
        // the controller removes its temporary folder after the zip is written, so give it a bounded moment
        File dl = tmp.resolve("dl").toFile();
        // Polls up to 50 times at 100 ms, about five seconds, before the final check that the
        // folder is empty.
        for (int i = 0; i < 50 && dl.list().length > 0; i++) {
            Thread.sleep(100);
        }
        assertThat(dl.list()).isEmpty();
    }

    @Test
    void filePathsComeFromPackageAndClassNamesWhateverTheTrailingSlash() {
        // The three roots are one with no trailing slash, one with a trailing slash, and one with
        // Windows backslashes. All must come out with forward slashes and a single separator.
        for (String root : List.of("/p/src", "/p/src/", "\\p\\src\\")) {
            assertThat(staticPageService.getFilePathFromPackageName(root, "a.b.service", "XService")).isEqualTo("/p/src/a/b/service/XService.java");
            assertThat(staticPageService.getVueFilePathFromPackageName(root, "list")).isEqualTo("/p/src/list.vue");
        }
        // Example: root C:\w, package a and class X give C:/w/a/X.java, keeping the drive prefix.
        assertThat(staticPageService.getFilePathFromPackageName("C:\\w", "a", "X")).isEqualTo("C:/w/a/X.java");
    }
}
