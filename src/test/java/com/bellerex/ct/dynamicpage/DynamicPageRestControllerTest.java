/*
 * Exercises the dynamic page endpoints, which serve rows of a generated entity's table under a
 * list configuration id. Each test calls config, which saves a fresh Note entity through
 * BuildEntityService, creates its table, posts a list configuration and returns that
 * configuration's id. config also leaves the entity in the field entity, which later table queries
 * and attachment lookups read. post, put and list assert the outer code 0 and unwrap data. The
 * tests cover inserting with audit stamps, reading with attachments, auto-increment ids, updates,
 * logical and physical deletes, Excel export, the data model and form rules.
 */
package com.bellerex.ct.dynamicpage;

import static org.assertj.core.api.Assertions.assertThat;

import com.bellerex.ct.CtTestBase;
import com.bellerex.ct.buildentity.domain.BuildEntity;
import com.bellerex.ct.buildentity.service.BuildEntityService;
import com.bellerex.ct.fieldinfo.domain.FieldInfo;
import com.bellerex.ct.formconfiginfo.service.FormConfigInfoService;
import com.bellerex.ct.listconfiginfo.service.ListConfigService;
import com.bellerex.upload.utils.UploadUtil;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.util.LinkedMultiValueMap;

@SuppressWarnings({"unchecked", "rawtypes"})
class DynamicPageRestControllerTest extends CtTestBase {

    @Autowired
    private BuildEntityService buildEntityService;
    @Autowired
    private ListConfigService listConfigService;
    @Autowired
    private FormConfigInfoService formConfigInfoService;

    // Replaced by each config call; tests read its table name, class name and id afterwards, so
    // saveEntity is relied on to fill the id.
    private BuildEntity entity;

    /** Defines a Note entity with a title field through the program's jobs, creates its table and list config. */
    private String config(boolean audit, boolean deleted, boolean upload) {
        // Uses idPloy 0 and a single title field.
        return config(0, audit, deleted, upload, field("title", "String"));
    }

    // Only title gets the fixed description that the export test expects as its column header;
    // every field gets length 100.
    private static FieldInfo field(String name, String type) {
        FieldInfo f = new FieldInfo();
        f.setName(name);
        f.setDescription(name.equals("title") ? "标题" : name);
        f.setType(type);
        f.setLength("100");
        return f;
    }

    private String config(int idPloy, boolean audit, boolean deleted, boolean upload, FieldInfo... fields) {
        // Ten hex characters keep each test's class and table apart in the shared database.
        String s = UUID.randomUUID().toString().replace("-", "").substring(0, 10);
        entity = new BuildEntity();
        entity.setPackageName("com.dvp.note");
        entity.setClassName("Note" + s);
        entity.setClassDesc("笔记");
        entity.setTableName("ct_note_" + s);
        entity.setHasAuditCreate(audit);
        entity.setHasAuditModify(audit);
        entity.setHasDeleted(deleted);
        entity.setHasUpload(upload);
        entity.setIdPloy(idPloy);
        entity.setFieldInfoList(new ArrayList<>(List.of(fields)));
        String entityId = buildEntityService.saveEntity(entity).getId();
        buildEntityService.createTable(entityId);
        // The list configuration is made over HTTP, and the id in its data is the key that every
        // dynamic page URL uses.
        Map r = rest.postForObject("/rest/list/config/" + entityId, null, Map.class);
        return (String) ((Map) r.get("data")).get("id");
    }

    private String url(String cfg) {
        return "/rest/ct/dynamicpage/" + cfg;
    }

    // Checks only the outer numeric code; some inner data maps carry their own code as a string,
    // such as "0" or "2".
    private Map data(Map r) {
        assertThat(r.get("code")).isEqualTo(0);
        return (Map) r.get("data");
    }

    private Map post(String cfg, String query, Map body) {
        return data(rest.postForObject(url(cfg) + query, body, Map.class));
    }

    private Map put(String cfg, String id, String query, Map body) {
        return data(rest.exchange(url(cfg) + "/" + id + query, HttpMethod.PUT, new HttpEntity<>(body), Map.class).getBody());
    }

    private Map list(String cfg, String search, String order) {
        return data(rest.getForObject(url(cfg) + "?searchCondition={s}&orderCondition={o}", Map.class, search, order));
    }

    private List<Map> rows(String cfg) {
        // Orders by title ascending, so tests can pick rows by position; a page with null data
        // becomes an empty list.
        Map page = list(cfg, "", "title asc");
        return page.get("data") == null ? List.of() : (List<Map>) page.get("data");
    }

    private List attachments(String id) {
        // Reads attachment relations directly, keyed by the entity's full class name, the field
        // name attachment and the row id.
        return UploadUtil.getAttachmentList(entity.getPackageName() + "." + entity.getClassName(), "attachment", id);
    }

    @Test
    void postedNotesAreListedBySearchAndOrderWithTheCreatorStamped() {
        String cfg = config(true, true, false);
        // The inner code is the string "0", separate from the outer numeric code.
        assertThat(post(cfg, "", Map.of("title", "alpha"))).containsEntry("code", "0");
        // The creator and time sent by the client must be overridden by the server.
        post(cfg, "", Map.of("title", "beta", "chuangJR", "mallory", "chuangJShJ", "20000101000000"));

        Map page = list(cfg, "", "title desc");
        assertThat(page.get("total")).isEqualTo(2);
        List<Map> rows = (List<Map>) page.get("data");
        assertThat(rows).extracting(m -> m.get("title")).containsExactly("beta", "alpha");
        assertThat(rows).allSatisfy(m -> {
            // With no logged-in user the creator is stamped as anonymous, and the time is a
            // 14-digit stamp from year 2020 on. Keys come back lower-case, so chuangJR reads as
            // chuangjr.
            assertThat(m.get("chuangjr")).isEqualTo("anonymous");
            assertThat((String) m.get("chuangjshj")).matches("20[2-9]\\d{11}");
            assertThat(m.get("deleted")).isEqualTo(0);
        });
        // searchCondition is a JSON array of name, op and value; like with alp matches only alpha.
        assertThat(list(cfg, "[{\"name\":\"title\",\"op\":\"like\",\"value\":\"alp\"}]", "").get("total")).isEqualTo(1);
    }

    @Test
    void getOneAnswersTheRowWithTheAttachmentIdsOfItsUploadField() {
        String cfg = config(false, false, true);
        // Attachment ids can arrive as a comma list in the query string, and their order is kept.
        post(cfg, "?attachment=f1,f2", Map.of("title", "with files"));
        String id = (String) rows(cfg).get(0).get("id");

        Map row = data(rest.getForObject(url(cfg) + "/" + id, Map.class));
        assertThat(row.get("title")).isEqualTo("with files");
        assertThat((List<Map>) row.get("attachment")).extracting(m -> m.get("id")).containsExactly("f1", "f2");
    }

    @Test
    void addToAnAutoIncrementEntityFilesTheRowAndItsAttachmentsUnderTheIdTheDatabaseGave() {
        String cfg = config(1, false, false, true, field("qty", "int"), field("label", "String"));
        assertThat(post(cfg, "?attachment=f1", Map.of("qty", 3, "label", "bolts"))).containsEntry("code", "0");
        // Ids can also arrive in the body as a list of maps with an id.
        assertThat(post(cfg, "", Map.of("qty", 5, "label", "nuts", "attachment", List.of(Map.of("id", "f2"))))).containsEntry("code", "0");

        // Auto-increment gives 1 and 2 on the new table, and each row's attachments are filed
        // under the id the database gave it.
        assertThat(jdbc.queryForList("select id from " + entity.getTableName() + " order by id", Integer.class)).containsExactly(1, 2);
        Map second = data(rest.getForObject(url(cfg) + "/2", Map.class));
        assertThat(second.get("label")).isEqualTo("nuts");
        assertThat((List<Map>) second.get("attachment")).extracting(m -> m.get("id")).containsExactly("f2");
        assertThat((List<Map>) data(rest.getForObject(url(cfg) + "/1", Map.class)).get("attachment"))
                .extracting(m -> m.get("id")).containsExactly("f1");
    }

    @Test
    void putChangesTheRowAndStampsTheModifierOverTheSentValues() {
        String cfg = config(0, true, true, false, field("title", "String"), field("subTitle", "String"));
        post(cfg, "", Map.of("title", "draft"));
        String id = (String) rows(cfg).get(0).get("id");
        Map row = data(rest.getForObject(url(cfg) + "/" + id, Map.class));
        row.put("title", "final");
        row.put("subTitle", "sub");
        // The modifier values sent here must be replaced by the server's stamp, while chuangjr
        // stays as it was set on insert.
        row.put("xiugr", "mallory");
        row.put("xiugshj", "20000101000000");

        assertThat(put(cfg, id, "", row)).containsEntry("code", "0");
        Map after = data(rest.getForObject(url(cfg) + "/" + id, Map.class));
        assertThat(after.get("title")).isEqualTo("final");
        // Keys come back lower-case, so subTitle reads as subtitle.
        assertThat(after.get("subtitle")).isEqualTo("sub");
        assertThat(after.get("xiugr")).isEqualTo("anonymous");
        assertThat((String) after.get("xiugshj")).matches("20[2-9]\\d{11}");
        assertThat(after.get("chuangjr")).isEqualTo("anonymous");
    }

    @Test
    void deleteIsLogicalWhenConfiguredAndElsePhysicalTakingTheRelations() throws Exception {
        String cfg = config(false, true, true);
        post(cfg, "?attachment=f1", Map.of("title", "a"));
        post(cfg, "?attachment=f2", Map.of("title", "b"));
        List<Map> rows = rows(cfg);
        // Rows are ordered by title ascending, so a is at index 0 and b at index 1.
        String a = (String) rows.get(0).get("id"), b = (String) rows.get(1).get("id");

        // putListConfig flips the configuration's logicalDel flag before each delete.
        listConfigService.putListConfig(cfg, "logicalDel", true);
        assertThat(rest.exchange(url(cfg) + "?id=" + a, HttpMethod.DELETE, null, Map.class).getBody().get("code")).isEqualTo(0);
        assertThat(rows(cfg)).extracting(m -> m.get("title")).containsExactly("b");
        // Export skips the logically deleted row: the header plus one row gives a last row number
        // of 1.
        assertThat(export(cfg, null).getLastRowNum()).isEqualTo(1);
        assertThat(jdbc.queryForObject("select deleted from " + entity.getTableName() + " where id=?", Integer.class, a)).isEqualTo(1);
        // A logical delete keeps the row's attachment relations, while the physical delete below
        // removes them.
        assertThat(attachments(a)).hasSize(1);

        listConfigService.putListConfig(cfg, "logicalDel", false);
        assertThat(rest.exchange(url(cfg) + "?id=" + b, HttpMethod.DELETE, null, Map.class).getBody().get("code")).isEqualTo(0);
        // The one remaining row is a, which was only marked deleted.
        assertThat(jdbc.queryForObject("select count(*) from " + entity.getTableName(), Integer.class)).isEqualTo(1);
        assertThat(attachments(b)).isEmpty();
    }

    @Test
    void exportExcelWritesOneColumnPerListFieldForThePageOrTheCheckedIds() throws Exception {
        String cfg = config(false, false, false);
        post(cfg, "", Map.of("title", "one"));
        post(cfg, "", Map.of("title", "two"));
        String two = (String) rows(cfg).get(1).get("id");

        Sheet all = export(cfg, null);
        // Row 0 is the header, and cell 1 holds the title column under its description.
        assertThat(all.getRow(0).getCell(1).getStringCellValue()).isEqualTo("标题");
        // getLastRowNum is zero-based, so 2 means the header plus both rows.
        assertThat(all.getLastRowNum()).isEqualTo(2);
        assertThat(List.of(all.getRow(1).getCell(1).getStringCellValue(), all.getRow(2).getCell(1).getStringCellValue()))
                .containsExactlyInAnyOrder("one", "two");

        // With ck_ids only the listed row is exported.
        Sheet checked = export(cfg, two);
        assertThat(checked.getLastRowNum()).isEqualTo(1);
        assertThat(checked.getRow(1).getCell(1).getStringCellValue()).isEqualTo("two");
    }

    // Posts a form, with ck_ids only when given, and opens the first sheet of the returned
    // workbook with Apache POI.
    private Sheet export(String cfg, String ckIds) throws Exception {
        LinkedMultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        if (ckIds != null) {
            form.add("ck_ids", ckIds);
        }
        byte[] xls = rest.postForObject(url(cfg) + "/export_excel", form, byte[].class);
        Workbook wb = WorkbookFactory.create(new ByteArrayInputStream(xls));
        return wb.getSheetAt(0);
    }

    @Test
    void getDataModelAnswersTheListAndFormConfigurationAsJson() {
        String cfg = config(true, false, false);
        Map model = data(rest.getForObject(url(cfg) + "/getDataModel?entityId=" + entity.getId(), Map.class));
        assertThat(((Map) model.get("entityBusiness")).get("id")).isEqualTo(cfg);
        // The list shows id and the audit fields too, but the add form shows only title.
        assertThat((List<Map>) model.get("list_showList")).extracting(m -> m.get("name")).contains("id", "title", "chuangJR");
        assertThat((List<Map>) model.get("add_showList")).extracting(m -> m.get("name")).containsExactly("title");
        assertThat(model.get("requestMappingStr")).isEqualTo("/rest/ct/dynamicpage/");
    }

    @Test
    void uploadRelationsAreReplacedOnUpdateAndKeptWhenTheUpdateSendsNone() {
        String cfg = config(false, false, true);
        post(cfg, "", Map.of("title", "t", "attachment", List.of(Map.of("id", "a"), Map.of("id", "b"))));
        String id = (String) rows(cfg).get(0).get("id");
        assertThat(attachments(id)).extracting(m -> ((Map) m).get("id")).containsExactly("a", "b");

        // A list in the body replaces the relations, ids in the query replace them as well, and a
        // put with neither leaves them as they were.
        put(cfg, id, "", Map.of("title", "t", "attachment", List.of(Map.of("id", "c"))));
        assertThat(attachments(id)).extracting(m -> ((Map) m).get("id")).containsExactly("c");
        assertThat(put(cfg, id, "?attachment=d,e", Map.of("title", "t"))).containsEntry("code", "0");
        assertThat(attachments(id)).extracting(m -> ((Map) m).get("id")).containsExactly("d", "e");
        assertThat(put(cfg, id, "", Map.of("title", "u"))).containsEntry("code", "0");
        assertThat(attachments(id)).extracting(m -> ((Map) m).get("id")).containsExactly("d", "e");
        assertThat(rows(cfg).get(0).get("title")).isEqualTo("u");
    }

    @Test
    void addToAConfigurationWithNoAddFormFieldsAnswersCode2() {
        String cfg = config(false, false, false);
        String titleForm = jdbc.queryForObject("select id from ct_form_config_info where listconfiginfoid=? and name='title'",
                String.class, cfg);
        // Hiding title from the add form leaves no add fields, so an add answers inner code "2"
        // and writes no row.
        formConfigInfoService.updateFormConfigField(titleForm, "addShow", "false");

        assertThat(post(cfg, "", Map.of("title", "x"))).containsEntry("code", "2");
        assertThat(rows(cfg)).isEmpty();
    }
}
