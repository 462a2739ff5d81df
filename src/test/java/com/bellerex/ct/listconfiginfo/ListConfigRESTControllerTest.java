/*
 * Tests the list configuration endpoints, which build a configuration of list columns and form
 * rows from an entity's fields. Configurations are created by a POST to the base path with an
 * entity id and read with getById. They are then changed per row, in bulk, by sort or as a whole,
 * and the results are compared with the rows stored in ct_list_config_field_info and
 * ct_form_config_info. The seeded entities Dict and ScanNote are used where their fields suffice.
 * saveEntity creates or updates a throwaway entity to check reloading after its fields change.
 */
package com.bellerex.ct.listconfiginfo;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.http.HttpMethod.DELETE;
import static org.springframework.http.HttpMethod.GET;
import static org.springframework.http.HttpMethod.POST;
import static org.springframework.http.HttpMethod.PUT;

import com.bellerex.ct.CtTestBase;
import com.bellerex.ct.buildentity.domain.BuildEntity;
import com.bellerex.ct.buildentity.service.BuildEntityService;
import com.bellerex.ct.fieldinfo.domain.FieldInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;

@SuppressWarnings("unchecked")
class ListConfigRESTControllerTest extends CtTestBase {

    private static final String BASE = "/rest/list/config/";
    private static final String FIELDS = "fieldConfigList";

    @Autowired
    private BuildEntityService buildEntityService;

    /**
     * Same envelope-returning helper as in the form tests: method, optional body and ordered URI
     * variables.
     */
    private Map<String, Object> call(HttpMethod method, String url, Object body, Object... vars) {
        return rest.exchange(url, method, new HttpEntity<>(body), Map.class, vars).getBody();
    }

    /**
     * Asserts code 0 and casts data to whatever type the caller assigns it to. The cast is
     * unchecked, so a mismatch surfaces only where the result is used.
     */
    private <T> T data(Map<String, Object> r) {
        assertThat(r.get("code")).isEqualTo(0);
        return (T) r.get("data");
    }

    private static FieldInfo field(String name) {
        FieldInfo f = new FieldInfo();
        f.setName(name);
        f.setType("String");
        return f;
    }

    private String entityId(String className) {
        return jdbc.queryForObject("select id from ct_build_entity where classname=?", String.class, className);
    }

    /** Saves, or with an id updates, the entity Note<suffix> through the program's own job. */
    private BuildEntity saveEntity(String suffix, String id, FieldInfo... fields) {
        BuildEntity e = new BuildEntity();
        e.setId(id);
        e.setPackageName("com.h7");
        e.setClassName("Note" + suffix);
        e.setClassDesc("笔记" + suffix);
        e.setTableName("h7_note" + suffix);
        // List.of is unmodifiable; wrapping it gives a list that can still be changed after it is
        // handed to the service.
        e.setFieldInfoList(new ArrayList<>(List.of(fields)));
        return buildEntityService.saveEntity(e);
    }

    /**
     * A POST with only an entity id creates a new configuration; adding ?id= reloads an existing
     * one, as the reload test does.
     */
    private Map<String, Object> newConfig(String entityId) {
        return data(call(POST, BASE + entityId, null));
    }

    private Map<String, Object> getById(Object id) {
        return data(call(GET, BASE + "getById?id={id}", null, id));
    }

    private static List<Map<String, Object>> rows(Map<String, Object> config, String list) {
        return (List<Map<String, Object>>) config.get(list);
    }

    /**
     * Returns the first row of the named list whose name matches. It throws if none does, which
     * fails the test at that point.
     */
    private static Map<String, Object> row(Map<String, Object> config, String list, String name) {
        return rows(config, list).stream().filter(r -> name.equals(r.get("name"))).findFirst().orElseThrow();
    }

    private static List<Object> names(List<Map<String, Object>> rows) {
        return rows.stream().map(r -> r.get("name")).collect(Collectors.toList());
    }

    /**
     * table is placed into the SQL text as is, so only the fixed table names used in these tests
     * go in.
     */
    private List<String> stored(String table, Object configId) {
        return jdbc.queryForList("select name from " + table + " where listconfiginfoid=?", String.class, configId);
    }

    /**
     * Like-search on the configuration name. Path "" is the paged list and "getAll" the other
     * listing; both answer total and data.
     */
    private Map<String, Object> find(String path, String namePart) {
        String search = "[{\"name\":\"name\",\"op\":\"like\",\"value\":\"" + namePart + "\"}]";
        return data(call(GET, BASE + path + "?searchCondition={s}", null, search));
    }

    /**
     * Changes one named setting of a list column row, with the value sent as text.
     */
    private Map<String, Object> putField(Object rowId, String name, String value) {
        return call(PUT, BASE + "field/" + rowId, Map.of("configName", name, "value", value));
    }

    @Test
    void newUserMakesDictsConfigTurnsAColumnOffFindsItByNameAndDeletesIt() {
        Map<String, Object> created = newConfig(entityId("Dict"));
        Object id = created.get("id");
        // Rows are expected for exactly the entity's non-deleted fields, both as list columns and
        // as stored form rows.
        List<String> live = jdbc.queryForList("select name from ct_field_info where deleted=0 and buildentityid=?", String.class, entityId("Dict"));
        assertThat(names(rows(created, FIELDS))).containsExactlyInAnyOrderElementsOf(live);
        assertThat(stored("ct_form_config_info", id)).containsExactlyInAnyOrderElementsOf(live);

        // Turning off showType for code must persist and be read back as boolean false.
        data(putField(row(created, FIELDS, "code").get("id"), "showType", "false"));
        Map<String, Object> config = getById(id);
        assertThat(row(config, FIELDS, "code").get("showType")).isEqualTo(false);

        String name = "字典" + UUID.randomUUID();
        config.put("name", name);
        // The whole configuration, as read back, is sent with a new name; addBtn is expected to be
        // true afterwards.
        data(call(PUT, BASE + "list/" + id, config));
        assertThat(getById(id)).containsEntry("name", name).containsEntry("addBtn", true);
        // The name is a two-character prefix plus a 36-character UUID, so substring(4, 20) takes
        // UUID characters 2 to 17, a part found only in this name.
        String part = name.substring(4, 20);
        for (String path : List.of("", "getAll")) {
            assertThat((List<Map<String, Object>>) find(path, part).get("data")).extracting(m -> m.get("id")).containsExactly(id);
        }
        assertThat(find("", "无此配置" + UUID.randomUUID()).get("total")).isEqualTo(0);
        // After the delete, both listings must lose the configuration.
        assertThat(call(DELETE, BASE + id, null).get("code")).isEqualTo(0);
        assertThat(find("", part).get("total")).isEqualTo(0);
        assertThat(find("getAll", part).get("total")).isEqualTo(0);
    }

    @Test
    void reloadDropsRowsOfRemovedFieldsAndAddsRowsForNewOnes() {
        String suffix = UUID.randomUUID().toString().replace("-", "");
        BuildEntity entity = saveEntity(suffix, null, field("title"), field("amount"));
        Object id = newConfig(entity.getId()).get("id");
        // Updating the entity removes amount and adds memo, while the configuration still holds
        // rows for title and amount.
        saveEntity(suffix, entity.getId(), field("title"), field("memo"));

        // Reloading with ?id= must rebuild that configuration's rows from the entity's current
        // fields.
        Map<String, Object> reloaded = data(call(POST, BASE + entity.getId() + "?id={id}", null, id));
        assertThat(names(rows(reloaded, FIELDS))).contains("memo", "title").doesNotContain("amount");
        assertThat(stored("ct_form_config_info", id)).contains("memo").doesNotContain("amount");
    }

    @Test
    void fieldSettingIsConvertedToThePropertyTypeAndBadTextAnswersAnError() {
        Object rowId = row(newConfig(entityId("ScanNote")), FIELDS, "title").get("id");
        // Text is converted to each property's type: "3" becomes 3, "TRUE" becomes true, "yes"
        // becomes false as the test expects, and "120px" stays text. "x" for searchOrder cannot be
        // converted and answers code 1.
        data(putField(rowId, "initOrder", "3"));
        data(putField(rowId, "searchType", "TRUE"));
        data(putField(rowId, "orderType", "yes"));
        data(putField(rowId, "width", "120px"));
        assertThat(putField(rowId, "searchOrder", "x").get("code")).isEqualTo(1);
        assertThat(jdbc.queryForMap("select * from ct_list_config_field_info where id=?", rowId)).containsEntry("initorder", 3)
                .containsEntry("searchtype", true).containsEntry("ordertype", false).containsEntry("width", "120px");
    }

    @Test
    void allFieldSetsOneBooleanOnTheGivenRowsOnly() {
        Map<String, Object> config = newConfig(entityId("ScanNote"));
        List<Object> ids = List.of(row(config, FIELDS, "title").get("id"), row(config, FIELDS, "dictId").get("id"));
        // The bulk update sets the flag on the listed rows only; no other row may end up with
        // showType false.
        data(call(PUT, BASE + "allfield", Map.of("fieldIds", ids, "configName", "showType", "flag", false)));
        assertThat(rows(getById(config.get("id")), FIELDS)).filteredOn(r -> r.get("showType").equals(false))
                .extracting(r -> r.get("id")).containsExactlyInAnyOrderElementsOf(ids);
    }

    @Test
    void sortStoresTheGivenOrderAndLeavesRowsOfOtherConfigs() {
        Map<String, Object> config = newConfig(entityId("ScanNote"));
        List<Object> ids = rows(config, FIELDS).stream().map(r -> r.get("id")).collect(Collectors.toList());
        Collections.reverse(ids);
        // A row of a second configuration of the same entity is appended to the ids. Its initorder
        // must stay as it was, so sort may only touch rows of the configuration in the path.
        Object foreign = row(newConfig(entityId("ScanNote")), FIELDS, "title").get("id");
        String order = "select initorder from ct_list_config_field_info where id=?";
        Integer foreignOrder = jdbc.queryForObject(order, Integer.class, foreign);
        data(call(PUT, BASE + "sort/" + config.get("id") + "?ids={ids}", null, ids.stream().map(String::valueOf)
                .collect(Collectors.joining(",")) + "," + foreign));
        // getById returns the rows in their stored order, which must match the reversed ids.
        assertThat(rows(getById(config.get("id")), FIELDS)).extracting(r -> r.get("id")).containsExactlyElementsOf(ids);
        assertThat(jdbc.queryForObject(order, Integer.class, foreign)).isEqualTo(foreignOrder);
    }

    @Test
    void relatableFieldsAndTheFieldsOfTheRelatedEntity() {
        // ScanNote's only relatable field is dictId. Its relaEntityID leads to the fields of the
        // related entity, which include code and name.
        List<Map<String, Object>> relatable = data(call(GET, BASE + "getRelatableField/" + entityId("ScanNote"), null));
        assertThat(names(relatable)).containsExactly("dictId");
        List<Map<String, Object>> fields = data(call(GET, BASE + "getFieldInfoByRelaentityid/" + relatable.get(0).get("relaEntityID"), null));
        assertThat(names(fields)).contains("code", "name");
    }

    @Test
    void addedRelatedColumnIsStoredAndDeletingAMissingRowAnswersAnError() {
        Object configId = newConfig(entityId("ScanNote")).get("id");
        // Id of Dict's name field, which the added column shows through dictId.
        String dictName = jdbc.queryForObject("select id from ct_field_info where buildentityid=? and name='name'", String.class, entityId("Dict"));
        Map<String, Object> body = Map.of("id", configId, FIELDS,
                List.of(Map.of("fieldId", dictName, "description", "字典名称", "customFieldFullName", "dictId.name")));
        // The added column must be stored under this configuration with the posted values;
        // columntype, initorder and thistablefield are expected to be set by the endpoint.
        Object added = row(data(call(POST, BASE + "addListConfigField", body)), FIELDS, "name").get("id");
        assertThat(jdbc.queryForMap("select * from ct_list_config_field_info where id=?", added)).containsEntry("listconfiginfoid", configId)
                .containsEntry("columntype", 4).containsEntry("initorder", -1).containsEntry("thistablefield", false)
                .containsEntry("customfieldfullname", "dictId.name").containsEntry("description", "字典名称");
        assertThat(call(DELETE, BASE + "delListConfigField?id={id}", null, added).get("code")).isEqualTo(0);
        // Deleting the same row again answers code 1 because the row no longer exists.
        assertThat(call(DELETE, BASE + "delListConfigField?id={id}", null, added).get("code")).isEqualTo(1);
    }

    @Test
    void copyCarriesFieldRowsFormRowsAndTheirRules() {
        Object id = newConfig(entityId("ScanNote")).get("id");
        String form = jdbc.queryForObject("select id from ct_form_config_info where listconfiginfoid=? and name='title'", String.class, id);
        // A rule on the title form row, so the copy can be checked for carrying rules.
        data(call(POST, "/rest/form/config/saveValidationRule/" + form, Map.of("content", "required", "actived", true)));

        // Copy returns the new id. Its name must be the source name plus _copy, and its field
        // rows, form rows and title rule must match the source, while the source keeps its own
        // rule.
        String copy = data(call(POST, BASE + "copyListConfigInfo?listConfigInfoId={id}", null, id));
        assertThat(getById(copy).get("name")).isEqualTo(getById(id).get("name") + "_copy");
        assertThat(stored("ct_list_config_field_info", copy)).containsExactlyInAnyOrderElementsOf(stored("ct_list_config_field_info", id));
        assertThat(stored("ct_form_config_info", copy)).containsExactlyInAnyOrderElementsOf(stored("ct_form_config_info", id));
        String rules = "select r.content from ct_form_validation_rule r join ct_form_config_info f on r.formconfiginfoid=f.id"
                + " where f.listconfiginfoid=? and f.name='title'";
        assertThat(jdbc.queryForList(rules, String.class, copy)).containsExactly("required");
        assertThat(jdbc.queryForList(rules, String.class, id)).containsExactly("required");
    }

    @Test
    void updateListConfigSavesTheWholeConfiguration() {
        Object id = newConfig(entityId("ScanNote")).get("id");
        Map<String, Object> config = getById(id);
        // initPageSize is sent as text and must be read back as the same text.
        config.put("initPageSize", "50");
        // Both row lists are reversed in place inside the map that is sent, so the save must store
        // the new order of each.
        Collections.reverse(rows(config, FIELDS));
        Collections.reverse(rows(config, "formConfigList"));
        row(config, FIELDS, "title").put("description", "标题");
        // DatePicker on the title form row must set dateField on the title list column, while
        // dictId stays false.
        row(config, "formConfigList", "title").put("formFieldType", "DatePicker");

        data(call(POST, BASE + "updateListConfig", config));
        Map<String, Object> saved = getById(id);
        assertThat(saved.get("initPageSize")).isEqualTo("50");
        assertThat(names(rows(saved, FIELDS))).containsExactlyElementsOf(names(rows(config, FIELDS)));
        assertThat(names(rows(saved, "formConfigList"))).containsExactlyElementsOf(names(rows(config, "formConfigList")));
        assertThat(row(saved, FIELDS, "title")).containsEntry("description", "标题").containsEntry("dateField", true);
        assertThat(row(saved, FIELDS, "dictId").get("dateField")).isEqualTo(false);
    }
}
