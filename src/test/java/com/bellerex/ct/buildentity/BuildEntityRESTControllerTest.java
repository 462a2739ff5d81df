/*
 * Drives the build-entity REST endpoints over HTTP against the running program and checks their
 * effects in the database through JdbcTemplate; one test also calls BuildEntityService directly.
 * Each test instance draws a random suffix u that goes into package, class and table names, so
 * tests can share one database and each search can target only its own rows. entity builds a
 * request body, save posts it and returns the id, and data asserts code 0 before handing back the
 * data. The checks cover paging, search, activation, logical deletion, system fields, re-saving,
 * table creation and source generation.
 */
package com.bellerex.ct.buildentity;

import static org.assertj.core.api.Assertions.assertThat;

import com.bellerex.ct.CtTestBase;
import com.bellerex.ct.buildentity.service.BuildEntityService;
import com.bellerex.ct.projectinfo.domain.ProjectInfo;
import com.bellerex.ct.projectinfo.service.ProjectInfoService;
import com.bellerex.util.view.Page;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;

@SuppressWarnings("unchecked")
class BuildEntityRESTControllerTest extends CtTestBase {

    /**
     * Base path of the controller under test; every helper call appends the endpoint name and its
     * query.
     */
    private static final String B = "/rest/buildentity/";

    @Autowired
    private ProjectInfoService projectInfoService;
    @Autowired
    private BuildEntityService buildEntityService;

    /**
     * JUnit makes a new instance for each test method, so each test gets its own ten lower-case
     * hex characters.
     */
    private final String u = UUID.randomUUID().toString().replace("-", "").substring(0, 10);

    /**
     * The map is a mutable copy because a test later puts an id into it. Leaving length out when
     * it is null suits boolean and int fields. The description is the name plus a fixed suffix,
     * which the createTable test reads back as the column comment.
     */
    static Map<String, Object> field(String name, String type, String length) {
        Map<String, Object> f = new HashMap<>(Map.of("name", name, "type", type, "description", name + "说明"));
        if (length != null) {
            f.put("length", length);
        }
        return f;
    }

    /**
     * options is a comma list of flags to set to true; splitting an empty string gives one empty
     * item, which is skipped, so "" sets none. The table name lower-cases cls: "Note" gives
     * ct_note_<u>, which the tests query directly. idPloy 0 gives a String id field and 1 gives an
     * int id field.
     */
    private Map<String, Object> entity(String cls, String options, int idPloy, Object... fields) {
        Map<String, Object> e = new HashMap<>(Map.of("packageName", "com.h5.t" + u, "className", cls + u,
                "tableName", "ct_" + cls.toLowerCase() + "_" + u, "classDesc", cls + "实体", "idPloy", idPloy,
                "fieldInfoList", List.of(fields)));
        for (String o : options.split(",")) {
            if (!o.isEmpty()) {
                e.put(o, true);
            }
        }
        return e;
    }

    /**
     * Returns the raw response body as a Map, so a test can check a non-zero code; a null body
     * sends no request entity.
     */
    private Map<?, ?> call(HttpMethod method, String path, Object body) {
        return rest.exchange(B + path, method, body == null ? null : new HttpEntity<>(body),
                Map.class).getBody();
    }

    /**
     * Fails with the path as the description when the code is not 0.
     */
    private Object data(HttpMethod method, String path, Object body) {
        Map<?, ?> r = call(method, path, body);
        assertThat(r.get("code")).as(path).isEqualTo(0);
        return r.get("data");
    }

    private String save(Map<String, Object> entity) {
        return (String) ((Map<?, ?>) data(HttpMethod.POST, "saveEntity", entity)).get("id");
    }

    /**
     * Reads field rows straight from ct_field_info as name to type; a repeated name would keep
     * only its last type.
     */
    private Map<String, String> fieldTypes(String id) {
        Map<String, String> types = new HashMap<>();
        jdbc.queryForList("select name, type from ct_field_info where buildentityid=?", id)
                .forEach(r -> types.put((String) r.get("name"), (String) r.get("type")));
        return types;
    }

    /**
     * database() limits the lookup to the current schema, and the column names come back in table
     * order.
     */
    private List<String> columns(String table) {
        return jdbc.queryForList("select column_name from information_schema.columns where table_schema=database()"
                + " and table_name=? order by ordinal_position", String.class, table);
    }

    @Test
    void findPageMatchesTableNameOrDescription() {
        save(entity("Page", "", 0));
        // page_<u> occurs only in the table name ct_page_<u> and not in the class name Page<u>, so
        // a total of 1 proves the table-name match.
        Map<?, ?> page = (Map<?, ?>) data(HttpMethod.GET, "findPage?query=page_" + u + "&page=1&pageSize=5", null);
        assertThat(page.get("total")).isEqualTo(1);
        assertThat((List<Map<String, Object>>) page.get("data")).extracting(m -> m.get("className")).containsExactly("Page" + u);
    }

    @Test
    void concurrentPageSearchesWithAndWithoutAKeywordKeepTheirOwnFilter() throws Exception {
        save(entity("Race", "", 0));
        AtomicInteger right = new AtomicInteger();
        List<Callable<Object>> calls = new ArrayList<>();
        // 3000 calls alternate between this entity's keyword and null. A keyword call counts only
        // when it finds exactly this entity, while a null call always counts, so any filter
        // leaking between threads leaves the count below 3000.
        for (int i = 0; i < 3000; i++) {
            String q = i % 2 == 0 ? "race_" + u : null;
            calls.add(Executors.callable(() -> {
                // Each call builds its own Page, so the threads share no paging object.
                int total = buildEntityService.findPage(new Page(), q).total;
                if (q == null || total == 1) {
                    right.incrementAndGet();
                }
            }));
        }
        ExecutorService pool = Executors.newFixedThreadPool(8);
        // invokeAll returns only when every call has finished. Executors.callable keeps a thrown
        // exception inside its Future, so a call that throws simply does not count.
        pool.invokeAll(calls);
        pool.shutdown();
        assertThat(right.get()).isEqualTo(calls.size());
    }

    @Test
    void updateActivedThenFindActivedBySearchListsTheEntity() {
        String id = save(entity("Act", "", 0));
        // A newly saved entity is not active, so the active-only search finds nothing until
        // updateActived sets the flag.
        assertThat((List<?>) data(HttpMethod.GET, "findActivedBySearch?query=act_" + u, null)).isEmpty();
        assertThat(data(HttpMethod.PUT, "updateActived/" + id + "?actived=true", null)).isEqualTo(true);
        assertThat((List<Map<String, Object>>) data(HttpMethod.GET, "findActivedBySearch?query=act_" + u, null))
                .extracting(m -> m.get("id")).containsExactly(id);
    }

    @Test
    void findBySearchMatchesClassNameAndFindByIdReadsTheEntity() {
        String id = save(entity("Find", "", 0));
        assertThat((List<Map<String, Object>>) data(HttpMethod.GET, "findBySearch?query=Find" + u, null))
                .extracting(m -> m.get("id")).containsExactly(id);
        assertThat(((Map<?, ?>) data(HttpMethod.GET, "findById/" + id, null)).get("tableName")).isEqualTo("ct_find_" + u);
    }

    @Test
    void deleteEntitiesIsLogicalWithItsListConfigsAndFreesTheClassName() {
        String id = save(entity("Del", "", 0));
        // Gives the entity a list configuration, so the delete can be checked on the configuration
        // as well.
        rest.postForObject("/rest/list/config/" + id, null, Map.class);
        assertThat(data(HttpMethod.DELETE, "deleteEntities?ids=" + id, null)).isEqualTo(true);
        // Deletion sets deleted to 1 on the entity and on its list configuration instead of
        // removing the rows.
        assertThat(jdbc.queryForObject("select deleted from ct_build_entity where id=?", Integer.class, id)).isEqualTo(1);
        assertThat(jdbc.queryForObject("select deleted from ct_list_config_info where buildentityid=?", Integer.class, id)).isEqualTo(1);
        assertThat((List<?>) data(HttpMethod.GET, "findBySearch?query=Del" + u, null)).isEmpty();
        // A second save under the same class name succeeds with a new id, so the duplicate check
        // ignores deleted entities.
        assertThat(save(entity("Del", "", 0))).isNotEqualTo(id);
    }

    @Test
    void saveEntityAddsTheIdFieldByPolicyAndTheSystemFieldsItsOptionsAskFor() {
        // With all four options and policy 0, six system fields join id and title, and hasUpload
        // adds attachment of type Upload. With no options and policy 1, only an int id and title
        // remain.
        String all = save(entity("All", "hasAuditCreate,hasAuditModify,hasDeleted,hasUpload", 0, field("title", "String", "100")));
        assertThat(fieldTypes(all)).containsOnly(Map.entry("id", "String"), Map.entry("title", "String"),
                Map.entry("chuangJR", "String"), Map.entry("chuangJShJ", "String"), Map.entry("xiuGR", "String"),
                Map.entry("xiuGShJ", "String"), Map.entry("deleted", "int"), Map.entry("attachment", "Upload"));
        String none = save(entity("None", "", 1, field("title", "String", "100")));
        assertThat(fieldTypes(none)).containsOnly(Map.entry("id", "int"), Map.entry("title", "String"));
    }

    @Test
    void saveAgainAddsUpdatesAndRemovesFieldsKeepingEnabledSystemFields() {
        Map<String, Object> e = entity("Re", "hasAuditCreate,hasDeleted", 0, field("title", "String", "100"),
                field("extra", "String", "10"));
        String id = save(e);
        Map<String, Object> title = field("title", "String", "200");
        // Carrying the existing field row's id makes the save update title in place instead of
        // adding a new field.
        title.put("id", jdbc.queryForObject("select id from ct_field_info where buildentityid=? and name='title'", String.class, id));
        // The second save turns hasDeleted off and hasAuditModify on, switches idPloy to 1, drops
        // extra and adds body.
        e.putAll(Map.of("id", id, "hasDeleted", false, "hasAuditModify", true, "idPloy", 1, "fieldInfoList", List.of(title, field("body", "String", "500"))));
        save(e);
        // As a result, deleted and extra are gone, the audit-modify fields appear, the
        // audit-create fields stay, and id turns int.
        assertThat(fieldTypes(id)).containsOnlyKeys("id", "chuangJR", "chuangJShJ", "xiuGR", "xiuGShJ", "title", "body").containsEntry("id", "int");
        assertThat(jdbc.queryForObject("select length from ct_field_info where id=?", String.class, title.get("id"))).isEqualTo("200");

        e.remove("id");
        // Without an id the same class name counts as a duplicate: the save answers code 1 and no
        // second row is written.
        assertThat(call(HttpMethod.POST, "saveEntity", e).get("code")).isEqualTo(1);
        assertThat(jdbc.queryForObject("select count(*) from ct_build_entity where classname=?", Integer.class, "Re" + u)).isEqualTo(1);
    }

    @Test
    void saveWithItsIdUpdatesTheEntityWhenItsClassNameChanges() {
        Map<String, Object> e = entity("Old", "", 0, field("title", "String", "100"));
        String id = save(e);
        e.putAll(Map.of("id", id, "className", "New" + u));
        // Sending the id with a changed className updates the same row, so only New<u> is left
        // under the test package.
        assertThat(save(e)).isEqualTo(id);
        assertThat(jdbc.queryForList("select classname from ct_build_entity where packagename=?", String.class, "com.h5.t" + u))
                .containsExactly("New" + u);
    }

    @Test
    void saveWithAnEmptyListKeepsIdAndSystemFieldsAndFieldsCanBeAddedToAnEntityWithoutFields() {
        Map<String, Object> e = entity("Empty", "hasDeleted", 0, field("title", "String", "100"));
        String id = save(e);
        // An empty fieldInfoList removes the user fields but keeps id and the enabled deleted
        // field.
        e.putAll(Map.of("id", id, "fieldInfoList", List.of()));
        save(e);
        assertThat(fieldTypes(id)).containsOnlyKeys("id", "deleted");
        e.remove("fieldInfoList");
        save(e); // with no list every field goes, so no field has an order yet
        // Adds a field to an entity that is left with no user fields.
        e.put("fieldInfoList", List.of(field("body", "String", "10")));
        save(e);
        assertThat(fieldTypes(id)).containsKey("body");
    }

    @Test
    void createTableThenAddMissingColumnsFindsAndAddsAFieldAddedLater() {
        Map<String, Object> e = entity("Note", "hasAuditCreate,hasDeleted,hasUpload", 0, field("title", "String", "100"));
        String id = save(e);
        assertThat(data(HttpMethod.POST, "createTable/" + id, null)).isEqualTo(true);
        String table = "ct_note_" + u;
        // Column names come back lower-case. hasUpload adds no column, and hasAuditCreate adds
        // only its two.
        assertThat(columns(table)).containsExactlyInAnyOrder("id", "title", "chuangjr", "chuangjshj", "deleted");
        assertThat(jdbc.queryForObject("select column_comment from information_schema.columns where table_schema=database()"
                + " and table_name=? and column_name='title'", String.class, table)).isEqualTo("title说明");
        // false means no field lacked a column.
        assertThat(data(HttpMethod.POST, "addMissingColumns/" + id, null)).isEqualTo(false);

        e.put("id", id);
        e.put("fieldInfoList", List.of(field("title", "String", "100"), field("body", "String", "500")));
        save(e);
        // With executeSql=false the call still answers true because body is missing, but the table
        // stays unchanged. With true the column is added, after which nothing is missing.
        assertThat(data(HttpMethod.POST, "addMissingColumns/" + id + "?executeSql=false", null)).isEqualTo(true);
        assertThat(columns(table)).doesNotContain("body");
        assertThat(data(HttpMethod.POST, "addMissingColumns/" + id + "?executeSql=true", null)).isEqualTo(true);
        assertThat(columns(table)).contains("body");
        assertThat(data(HttpMethod.POST, "addMissingColumns/" + id, null)).isEqualTo(false);
    }

    @Test
    void canGenerateWithoutProjectInfo() {
        // Removes every project row, so no saved project path exists when canGenerate runs.
        jdbc.update("delete from ct_project_info");
        assertThat(data(HttpMethod.GET, "canGenerate/" + save(entity("Bare", "", 0)), null)).isEqualTo(true);
    }

    @Test
    void createfileWritesACompilingClassAndCanGenerateTurnsFalse(@TempDir Path dir) throws Exception {
        ProjectInfo info = new ProjectInfo();
        info.setPath(dir.toString());
        // Saved through the service with only path set; the generated source lands under this
        // temporary folder.
        projectInfoService.post(info);
        String id = save(entity("Note", "hasAuditCreate,hasDeleted,hasUpload", 1, field("title", "String", "100"),
                field("done", "boolean", null), field("count", "int", null)));
        assertThat(data(HttpMethod.GET, "canGenerate/" + id, null)).isEqualTo(true);
        data(HttpMethod.POST, "createfile/" + id, null);
        // The path is src/main/java, then the package as folders, then className.java.
        Path file = dir.resolve("src/main/java/com/h5/t" + u + "/Note" + u + ".java");
        String src = Files.readString(file);
        // idPloy 1 yields an AUTO id typed Integer, and the boolean and int fields become the
        // Boolean and Integer wrappers.
        assertThat(src).contains("@TableName(\"ct_note_" + u + "\")", "@TableId(value = \"id\", type = IdType.AUTO)",
                "private Integer id;", "private String title;", "private Boolean done;", "private Integer count;",
                "@TableField(exist = false)");
        Path out = Files.createDirectories(dir.resolve("classes"));
        // Compiles the generated file against the test classpath with annotation processing off;
        // run returns 0 on success.
        assertThat(ToolProvider.getSystemJavaCompiler().run(null, null, null, "-proc:none", "-d", out.toString(),
                "-cp", System.getProperty("java.class.path"), file.toString())).isZero();
        // Once the source file exists, canGenerate answers false.
        assertThat(data(HttpMethod.GET, "canGenerate/" + id, null)).isEqualTo(false);
    }
}
