/*
 * Tests the form configuration endpoints on a fresh list configuration of the seeded ScanNote
 * entity. The configuration is created before each test through the list configuration endpoint,
 * which the tests expect to add one form row per field. Form rows are found by name in
 * ct_form_config_info and changed over HTTP with call. Results are checked either through
 * getFormConfigInfoList or directly in the tables. Validation rules are saved per form row, and a
 * change of field type is seen to reach the list column of the same name.
 */
package com.bellerex.ct.formconfiginfo;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.http.HttpMethod.GET;
import static org.springframework.http.HttpMethod.POST;
import static org.springframework.http.HttpMethod.PUT;

import com.bellerex.ct.CtTestBase;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;

@SuppressWarnings("unchecked")
class FormConfigInfoRESTControllerTest extends CtTestBase {

    private static final String BASE = "/rest/form/config/";

    private String entityId;
    private String configId;

    /**
     * Sends any method with an optional body, filling URI template variables in order, and returns
     * the raw envelope without checking its code.
     */
    private Map<String, Object> call(HttpMethod method, String url, Object body, Object... vars) {
        return rest.exchange(url, method, new HttpEntity<>(body), Map.class, vars).getBody();
    }

    /** A new list configuration of ScanNote (title, dictId related to sys_dict, ...) made by the list job. */
    @BeforeEach
    void newListConfig() {
        entityId = jdbc.queryForObject("select id from ct_build_entity where classname='ScanNote'", String.class);
        // The new configuration's id scopes every later form-row lookup in the test.
        configId = (String) ((Map<String, Object>) call(POST, "/rest/list/config/" + entityId, null).get("data")).get("id");
    }

    /**
     * Id of the form row for one field of this test's configuration.
     */
    private String form(String name) {
        return jdbc.queryForObject("select id from ct_form_config_info where listconfiginfoid=? and name=?", String.class, configId, name);
    }

    private List<Map<String, Object>> formList() {
        Map<String, Object> r = call(GET, BASE + "getFormConfigInfoList?buildEntityId={b}&listConfigInfoId={l}", null,
                entityId, configId);
        assertThat(r.get("code")).isEqualTo(0);
        return (List<Map<String, Object>>) r.get("data");
    }

    private Map<String, Object> saveRule(String formId, String content) {
        // Saves an active rule whose vuecontent is v plus content, so the stored copy can be told
        // apart and checked.
        return call(POST, BASE + "saveValidationRule/" + formId, Map.of("content", content, "vuecontent", "v" + content, "actived", true));
    }

    @Test
    void formRowsComeWithTheirRulesAndRelatedFieldsAreMarked() {
        assertThat(saveRule(form("title"), "required").get("code")).isEqualTo(0);
        List<Map<String, Object>> rows = formList();
        assertThat(rows).filteredOn(m -> "title".equals(m.get("name"))).flatExtracting(m -> (List<Map<String, Object>>) m.get("formValidRules"))
                .extracting(m -> m.get("content")).containsExactly("required");
        // shFGL is expected to be true only for dictId, the field related to another entity, which
        // is also given the select field type.
        assertThat(rows).filteredOn(m -> Boolean.TRUE.equals(m.get("shFGL"))).extracting(m -> m.get("name")).containsExactly("dictId");
        assertThat(rows).filteredOn(m -> "dictId".equals(m.get("name"))).extracting(m -> m.get("formFieldType")).containsExactly("select");
    }

    @Test
    void settingIsConvertedAndADatePickerMarksTheListColumnAsADate() {
        String url = BASE + "updateFormConfigField/" + form("title");
        // Setting values travel as text and are expected to be stored in the column's type:
        // "false" as a boolean and "7" as an integer.
        assertThat(call(PUT, url, Map.of("configName", "addShow", "value", "false")).get("code")).isEqualTo(0);
        call(PUT, url, Map.of("configName", "initOrder", "value", "7"));
        assertThat(jdbc.queryForMap("select addshow, initorder from ct_form_config_info where id=?", form("title")))
                .containsEntry("addshow", false).containsEntry("initorder", 7);

        String dateField = "select datefield from ct_list_config_field_info where listconfiginfoid=? and name='title'";
        // DatePicker on a form row sets datefield on the list column of the same name in the same
        // configuration; another type, such as input, clears it.
        call(PUT, url, Map.of("configName", "formFieldType", "value", "DatePicker"));
        assertThat(jdbc.queryForObject(dateField, Boolean.class, configId)).isTrue();
        call(PUT, url, Map.of("configName", "formFieldType", "value", "input"));
        assertThat(jdbc.queryForObject(dateField, Boolean.class, configId)).isFalse();
    }

    @Test
    void aRowKeepsOneRuleAndAnUnknownRowAnswersAnError() {
        String title = form("title");
        saveRule(title, "required");
        // A second rule replaces the first rather than adding a row. The stored rule also carries
        // the configuration's entity id.
        saveRule(title, "max:20");
        assertThat(jdbc.queryForList("select * from ct_form_validation_rule where formconfiginfoid=?", title)).singleElement()
                .satisfies(r -> assertThat(r).containsEntry("content", "max:20").containsEntry("vuecontent", "vmax:20")
                        .containsEntry("actived", true).containsEntry("buildentityid", entityId));
        assertThat(saveRule("no-such-form", "required").get("code")).isEqualTo(1);
    }

    @Test
    void initOrderFollowsTheGivenIds() {
        // The ids are reversed and sent comma-separated; the list is then expected in that new
        // order.
        List<Object> ids = formList().stream().map(m -> m.get("id")).collect(Collectors.toList());
        Collections.reverse(ids);
        String joined = ids.stream().map(String::valueOf).collect(Collectors.joining(","));
        assertThat(call(PUT, BASE + "updateInitOrder?ids={ids}", null, joined).get("code")).isEqualTo(0);
        assertThat(formList()).extracting(m -> m.get("id")).containsExactlyElementsOf(ids);
    }

    @Test
    void formFieldTypesAreListed() {
        Map<String, Object> r = call(GET, BASE + "getFormFieldTypes", null);
        // Each type is a three-element list of a name, a label and a number.
        assertThat((List<List<Object>>) r.get("data")).hasSize(6).contains(List.of("DatePicker", "日期选择器", 2));
    }
}
