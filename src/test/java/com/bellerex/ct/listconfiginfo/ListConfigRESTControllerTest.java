package com.bellerex.ct.listconfiginfo;

import static org.assertj.core.api.Assertions.assertThat;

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

    @Autowired
    private BuildEntityService buildEntityService;

    private Map<String, Object> call(HttpMethod method, String url, Object body, Object... vars) {
        return rest.exchange(url, method, new HttpEntity<>(body), Map.class, vars).getBody();
    }

    private <T> T data(Map<String, Object> r) {
        assertThat(r.get("code")).isEqualTo(0);
        return (T) r.get("data");
    }

    private static FieldInfo field(String name, String type) {
        FieldInfo f = new FieldInfo();
        f.setName(name);
        f.setDescription(name);
        f.setType(type);
        return f;
    }

    private String dictId() {
        return jdbc.queryForObject("select id from ct_build_entity where classname='Dict'", String.class);
    }

    /** Saves an entity Note<suffix> (title, amount, and dictId related to sys_dict) through the program's own job. */
    private BuildEntity saveEntity(String suffix, String id, FieldInfo... fields) {
        BuildEntity e = new BuildEntity();
        e.setId(id);
        e.setPackageName("com.h7");
        e.setClassName("Note" + suffix);
        e.setClassDesc("笔记" + suffix);
        e.setTableName("h7_note" + suffix);
        e.setFieldInfoList(new ArrayList<>(List.of(fields)));
        return buildEntityService.saveEntity(e);
    }

    private BuildEntity newEntity() {
        FieldInfo dict = field("dictId", "String");
        dict.setRelaTableName("sys_dict");
        dict.setRelaTableId("code");
        dict.setRelaTableShowName("name");
        dict.setRelaEntityID(dictId());
        return saveEntity(UUID.randomUUID().toString().replace("-", ""), null,
                field("title", "String"), field("amount", "int"), dict);
    }

    private Map<String, Object> newConfig(String entityId) {
        return data(call(HttpMethod.POST, BASE + entityId, null));
    }

    private Map<String, Object> getById(String id) {
        return data(call(HttpMethod.GET, BASE + "getById?id={id}", null, id));
    }

    private static Map<String, Object> row(Map<String, Object> config, String list, String name) {
        return ((List<Map<String, Object>>) config.get(list)).stream().filter(r -> name.equals(r.get("name"))).findFirst().orElseThrow();
    }

    private static List<Object> names(Map<String, Object> config, String list) {
        return ((List<Map<String, Object>>) config.get(list)).stream().map(r -> r.get("name")).collect(Collectors.toList());
    }

    private Map<String, Object> find(String path, String namePart) {
        String search = "[{\"name\":\"name\",\"op\":\"like\",\"value\":\"" + namePart + "\"}]";
        return data(call(HttpMethod.GET, BASE + path + "?searchCondition={s}", null, search));
    }

    @Test
    void newUserMakesDictsConfigTurnsAColumnOffAndFindsItByName() {
        Map<String, Object> created = newConfig(dictId());
        String id = (String) created.get("id");
        List<String> live = jdbc.queryForList("select name from ct_field_info where deleted=0 and buildentityid=?", String.class, dictId());
        assertThat(names(created, "fieldConfigList")).containsExactlyInAnyOrderElementsOf(live);
        assertThat(jdbc.queryForList("select name from ct_form_config_info where listconfiginfoid=?", String.class, id))
                .containsExactlyInAnyOrderElementsOf(live);

        String rowId = (String) row(created, "fieldConfigList", "code").get("id");
        data(call(HttpMethod.PUT, BASE + "field/" + rowId, Map.of("configName", "showType", "value", "false")));
        Map<String, Object> config = getById(id);
        assertThat(row(config, "fieldConfigList", "code").get("showType")).isEqualTo(false);

        String name = "字典" + UUID.randomUUID();
        config.put("name", name);
        data(call(HttpMethod.PUT, BASE + "list/" + id, config));
        assertThat(getById(id)).containsEntry("name", name).containsEntry("addBtn", true);
        Map<String, Object> page = find("", name.substring(4, 20));
        assertThat(page.get("total")).isEqualTo(1);
        assertThat(((List<Map<String, Object>>) page.get("data")).get(0)).containsEntry("id", id);
        assertThat(find("", "无此配置" + UUID.randomUUID()).get("total")).isEqualTo(0);
    }

    @Test
    void reloadDropsRowsOfRemovedFieldsAndAddsRowsForNewOnes() {
        BuildEntity entity = newEntity();
        String id = (String) newConfig(entity.getId()).get("id");
        String suffix = entity.getClassName().substring(4);
        saveEntity(suffix, entity.getId(), field("title", "String"), field("dictId", "String"), field("memo", "String"));

        Map<String, Object> reloaded = data(call(HttpMethod.POST, BASE + entity.getId() + "?id={id}", null, id));
        assertThat(names(reloaded, "fieldConfigList")).contains("memo", "title").doesNotContain("amount");
        assertThat(jdbc.queryForList("select name from ct_list_config_field_info where listconfiginfoid=?", String.class, id))
                .contains("memo").doesNotContain("amount");
        assertThat(jdbc.queryForList("select name from ct_form_config_info where listconfiginfoid=?", String.class, id))
                .contains("memo").doesNotContain("amount");
    }

    @Test
    void fieldSettingIsConvertedToThePropertyTypeAndBadTextAnswersAnError() {
        Map<String, Object> config = newConfig(newEntity().getId());
        String rowId = (String) row(config, "fieldConfigList", "title").get("id");
        data(call(HttpMethod.PUT, BASE + "field/" + rowId, Map.of("configName", "initOrder", "value", "3")));
        data(call(HttpMethod.PUT, BASE + "field/" + rowId, Map.of("configName", "searchType", "value", "TRUE")));
        data(call(HttpMethod.PUT, BASE + "field/" + rowId, Map.of("configName", "orderType", "value", "yes")));
        assertThat(call(HttpMethod.PUT, BASE + "field/" + rowId, Map.of("configName", "searchOrder", "value", "x")).get("code"))
                .isEqualTo(1);
        Map<String, Object> stored = jdbc.queryForMap("select * from ct_list_config_field_info where id=?", rowId);
        assertThat(stored).containsEntry("initorder", 3).containsEntry("searchtype", true).containsEntry("ordertype", false);
    }

    @Test
    void allFieldSetsOneBooleanOnTheGivenRowsOnly() {
        Map<String, Object> config = newConfig(newEntity().getId());
        String title = (String) row(config, "fieldConfigList", "title").get("id");
        String amount = (String) row(config, "fieldConfigList", "amount").get("id");
        data(call(HttpMethod.PUT, BASE + "allfield", Map.of("fieldIds", List.of(title, amount), "configName", "showType", "flag", false)));
        Map<String, Object> after = getById((String) config.get("id"));
        assertThat(row(after, "fieldConfigList", "title").get("showType")).isEqualTo(false);
        assertThat(row(after, "fieldConfigList", "amount").get("showType")).isEqualTo(false);
        assertThat(row(after, "fieldConfigList", "dictId").get("showType")).isEqualTo(true);
    }

    @Test
    void sortStoresTheGivenOrderAndLeavesRowsOfOtherConfigs() {
        String entityId = newEntity().getId();
        Map<String, Object> config = newConfig(entityId);
        Map<String, Object> other = newConfig(entityId);
        List<String> ids = ((List<Map<String, Object>>) config.get("fieldConfigList")).stream().map(r -> (String) r.get("id"))
                .collect(Collectors.toList());
        Collections.reverse(ids);
        String foreign = (String) row(other, "fieldConfigList", "title").get("id");
        int foreignOrder = jdbc.queryForObject("select initorder from ct_list_config_field_info where id=?", Integer.class, foreign);
        ids.add(foreign);
        data(call(HttpMethod.PUT, BASE + "sort/" + config.get("id") + "?ids={ids}", null, String.join(",", ids)));
        List<Object> sorted = ((List<Map<String, Object>>) getById((String) config.get("id")).get("fieldConfigList")).stream()
                .map(r -> r.get("id")).collect(Collectors.toList());
        assertThat(sorted).containsExactlyElementsOf(ids.subList(0, ids.size() - 1));
        assertThat(jdbc.queryForObject("select initorder from ct_list_config_field_info where id=?", Integer.class, foreign))
                .isEqualTo(foreignOrder);
    }

    @Test
    void getAllFindsByNameAndDeleteTakesTheConfigOutOfBothLists() {
        BuildEntity entity = newEntity();
        String id = (String) newConfig(entity.getId()).get("id");
        String name = entity.getClassDesc();
        assertThat((List<Map<String, Object>>) find("getAll", name).get("data")).extracting(m -> m.get("id")).containsExactly(id);
        assertThat(call(HttpMethod.DELETE, BASE + id, null).get("code")).isEqualTo(0);
        assertThat(find("getAll", name).get("total")).isEqualTo(0);
        assertThat(find("", name).get("total")).isEqualTo(0);
    }

    @Test
    void relatableFieldsAndTheFieldsOfTheRelatedEntity() {
        BuildEntity entity = newEntity();
        List<Map<String, Object>> relatable = data(call(HttpMethod.GET, BASE + "getRelatableField/" + entity.getId(), null));
        assertThat(relatable).extracting(m -> m.get("name")).containsExactly("dictId");
        String relaEntityId = (String) relatable.get(0).get("relaEntityID");
        List<Map<String, Object>> fields = data(call(HttpMethod.GET, BASE + "getFieldInfoByRelaentityid/" + relaEntityId, null));
        assertThat(fields).extracting(m -> m.get("name")).contains("code", "name");
    }

    @Test
    void addedRelatedColumnIsStoredAndDeletingAMissingRowAnswersAnError() {
        String configId = (String) newConfig(newEntity().getId()).get("id");
        String dictName = jdbc.queryForObject("select id from ct_field_info where buildentityid=? and name='name'", String.class, dictId());
        Map<String, Object> body = Map.of("id", configId, "fieldConfigList",
                List.of(Map.of("fieldId", dictName, "description", "字典名称", "customFieldFullName", "dictId.name")));
        Map<String, Object> added = row(data(call(HttpMethod.POST, BASE + "addListConfigField", body)), "fieldConfigList", "name");
        Map<String, Object> stored = jdbc.queryForMap("select * from ct_list_config_field_info where id=?", added.get("id"));
        assertThat(stored).containsEntry("listconfiginfoid", configId).containsEntry("columntype", 4).containsEntry("initorder", -1)
                .containsEntry("thistablefield", false).containsEntry("customfieldfullname", "dictId.name")
                .containsEntry("description", "字典名称");
        String url = BASE + "delListConfigField?id={id}";
        assertThat(call(HttpMethod.DELETE, url, null, added.get("id")).get("code")).isEqualTo(0);
        assertThat(call(HttpMethod.DELETE, url, null, added.get("id")).get("code")).isEqualTo(1);
    }

    @Test
    void copyCarriesFieldRowsFormRowsAndTheirRules() {
        String id = (String) newConfig(newEntity().getId()).get("id");
        String form = jdbc.queryForObject("select id from ct_form_config_info where listconfiginfoid=? and name='title'", String.class, id);
        data(call(HttpMethod.POST, "/rest/form/config/saveValidationRule/" + form, Map.of("content", "required", "actived", true)));

        String copy = data(call(HttpMethod.POST, BASE + "copyListConfigInfo?listConfigInfoId={id}", null, id));
        assertThat(getById(copy).get("name")).isEqualTo(getById(id).get("name") + "_copy");
        String rows = "select name from ct_list_config_field_info where listconfiginfoid=?";
        assertThat(jdbc.queryForList(rows, String.class, copy)).containsExactlyInAnyOrderElementsOf(jdbc.queryForList(rows, String.class, id));
        String forms = "select name from ct_form_config_info where listconfiginfoid=?";
        assertThat(jdbc.queryForList(forms, String.class, copy)).containsExactlyInAnyOrderElementsOf(jdbc.queryForList(forms, String.class, id));
        assertThat(jdbc.queryForList("select r.content from ct_form_validation_rule r join ct_form_config_info f on r.formconfiginfoid=f.id"
                + " where f.listconfiginfoid=? and f.name='title'", String.class, copy)).containsExactly("required");
        assertThat(jdbc.queryForList("select content from ct_form_validation_rule where formconfiginfoid=?", String.class, form))
                .containsExactly("required");
    }

    @Test
    void updateListConfigSavesTheWholeConfiguration() {
        String id = (String) newConfig(newEntity().getId()).get("id");
        Map<String, Object> config = getById(id);
        config.put("initPageSize", "50");
        List<Map<String, Object>> fields = (List<Map<String, Object>>) config.get("fieldConfigList");
        Collections.reverse(fields);
        row(config, "fieldConfigList", "title").put("description", "标题");
        row(config, "formConfigList", "title").put("formFieldType", "DatePicker");
        List<Map<String, Object>> forms = (List<Map<String, Object>>) config.get("formConfigList");
        Collections.reverse(forms);

        data(call(HttpMethod.POST, BASE + "updateListConfig", config));
        Map<String, Object> saved = getById(id);
        assertThat(saved.get("initPageSize")).isEqualTo("50");
        assertThat(names(saved, "fieldConfigList")).containsExactlyElementsOf(fields.stream().map(r -> r.get("name")).collect(Collectors.toList()));
        assertThat(names(saved, "formConfigList")).containsExactlyElementsOf(forms.stream().map(r -> r.get("name")).collect(Collectors.toList()));
        assertThat(row(saved, "fieldConfigList", "title")).containsEntry("description", "标题").containsEntry("dateField", true);
        assertThat(row(saved, "fieldConfigList", "amount").get("dateField")).isEqualTo(false);
    }
}
