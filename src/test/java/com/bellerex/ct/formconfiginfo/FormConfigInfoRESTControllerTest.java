package com.bellerex.ct.formconfiginfo;

import static org.assertj.core.api.Assertions.assertThat;

import com.bellerex.ct.CtTestBase;
import com.bellerex.ct.buildentity.domain.BuildEntity;
import com.bellerex.ct.buildentity.service.BuildEntityService;
import com.bellerex.ct.fieldinfo.domain.FieldInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;

@SuppressWarnings("unchecked")
class FormConfigInfoRESTControllerTest extends CtTestBase {

    private static final String BASE = "/rest/form/config/";

    @Autowired
    private BuildEntityService buildEntityService;

    private String entityId;
    private String configId;

    private Map<String, Object> call(HttpMethod method, String url, Object body, Object... vars) {
        return rest.exchange(url, method, new HttpEntity<>(body), Map.class, vars).getBody();
    }

    private static FieldInfo field(String name) {
        FieldInfo f = new FieldInfo();
        f.setName(name);
        f.setType("String");
        return f;
    }

    /** An entity (title, body, dictId related to sys_dict) with a list configuration made by the list job. */
    @BeforeEach
    void entityWithAListConfig() {
        FieldInfo dict = field("dictId");
        dict.setRelaTableName("sys_dict");
        dict.setRelaTableId("code");
        BuildEntity e = new BuildEntity();
        e.setPackageName("com.h7");
        e.setClassName("Form" + UUID.randomUUID().toString().replace("-", ""));
        e.setClassDesc("表单" + e.getClassName());
        e.setTableName("h7_" + e.getClassName().toLowerCase());
        e.setFieldInfoList(new ArrayList<>(List.of(field("title"), field("body"), dict)));
        entityId = buildEntityService.saveEntity(e).getId();
        configId = (String) ((Map<String, Object>) call(HttpMethod.POST, "/rest/list/config/" + entityId, null).get("data")).get("id");
    }

    private String form(String name) {
        return jdbc.queryForObject("select id from ct_form_config_info where listconfiginfoid=? and name=?", String.class, configId, name);
    }

    private List<Map<String, Object>> formList() {
        Map<String, Object> r = call(HttpMethod.GET, BASE + "getFormConfigInfoList?buildEntityId={b}&listConfigInfoId={l}", null,
                entityId, configId);
        assertThat(r.get("code")).isEqualTo(0);
        return (List<Map<String, Object>>) r.get("data");
    }

    private Map<String, Object> saveRule(String formId, String content) {
        return call(HttpMethod.POST, BASE + "saveValidationRule/" + formId, Map.of("content", content, "vuecontent", "v" + content, "actived", true));
    }

    @Test
    void formRowsComeWithTheirRulesAndRelatedFieldsAreMarked() {
        assertThat(saveRule(form("title"), "required").get("code")).isEqualTo(0);
        List<Map<String, Object>> rows = formList();
        assertThat(rows).extracting(m -> m.get("name")).contains("id", "title", "body", "dictId");
        Map<String, Object> title = rows.stream().filter(m -> "title".equals(m.get("name"))).findFirst().orElseThrow();
        assertThat((List<Map<String, Object>>) title.get("formValidRules")).extracting(m -> m.get("content")).containsExactly("required");
        assertThat(rows).filteredOn(m -> "dictId".equals(m.get("name"))).extracting(m -> m.get("formFieldType")).containsExactly("select");
        assertThat(rows).filteredOn(m -> Boolean.TRUE.equals(m.get("shFGL"))).extracting(m -> m.get("name")).containsExactly("dictId");
    }

    @Test
    void settingIsConvertedAndADatePickerMarksTheListColumnAsADate() {
        String title = form("title");
        String url = BASE + "updateFormConfigField/" + title;
        assertThat(call(HttpMethod.PUT, url, Map.of("configName", "addShow", "value", "false")).get("code")).isEqualTo(0);
        call(HttpMethod.PUT, url, Map.of("configName", "initOrder", "value", "7"));
        assertThat(call(HttpMethod.PUT, url, Map.of("configName", "initOrder", "value", "seven")).get("code")).isEqualTo(1);
        assertThat(jdbc.queryForMap("select addshow, initorder from ct_form_config_info where id=?", title))
                .containsEntry("addshow", false).containsEntry("initorder", 7);

        String dateField = "select datefield from ct_list_config_field_info where listconfiginfoid=? and name='title'";
        call(HttpMethod.PUT, url, Map.of("configName", "formFieldType", "value", "DatePicker"));
        assertThat(jdbc.queryForObject(dateField, Boolean.class, configId)).isTrue();
        call(HttpMethod.PUT, url, Map.of("configName", "formFieldType", "value", "input"));
        assertThat(jdbc.queryForObject(dateField, Boolean.class, configId)).isFalse();
    }

    @Test
    void aRowKeepsOneRuleAndAnUnknownRowAnswersAnError() {
        String title = form("title");
        saveRule(title, "required");
        saveRule(title, "max:20");
        assertThat(jdbc.queryForList("select * from ct_form_validation_rule where formconfiginfoid=?", title)).singleElement()
                .satisfies(r -> assertThat(r).containsEntry("content", "max:20").containsEntry("vuecontent", "vmax:20")
                        .containsEntry("actived", true).containsEntry("buildentityid", entityId));
        assertThat(saveRule("no-such-form", "required").get("code")).isEqualTo(1);
    }

    @Test
    void initOrderFollowsTheGivenIds() {
        String ids = String.join(",", form("dictId"), form("title"), form("body"), form("id"));
        assertThat(call(HttpMethod.PUT, BASE + "updateInitOrder?ids={ids}", null, ids).get("code")).isEqualTo(0);
        assertThat(formList()).extracting(m -> m.get("name")).containsExactly("dictId", "title", "body", "id");
    }

    @Test
    void formFieldTypesAreListed() {
        Map<String, Object> r = call(HttpMethod.GET, BASE + "getFormFieldTypes", null);
        assertThat((List<List<Object>>) r.get("data")).hasSize(6).contains(List.of("DatePicker", "日期选择器", 2));
    }
}
