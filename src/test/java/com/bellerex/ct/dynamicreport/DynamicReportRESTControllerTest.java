/*
 * Exercises the dynamic report REST endpoints end to end. Reports are created through the save
 * helpers, read back over HTTP, and checked against the ct_dynamic_report, ct_report_field and
 * ct_data_source_config tables through the inherited jdbc helper. Every report runs the same
 * two-column query on ct_build_entity, so the results depend on rows already present there, such
 * as the Dict entity whose table is sys_dict. A null data source id keeps a report on the
 * application's own database. dataSourceRow inserts a config row that points at that same
 * database, so the separately configured connection can be compared with it.
 */
package com.bellerex.ct.dynamicreport;

import static org.assertj.core.api.Assertions.assertThat;

import com.bellerex.ct.CtTestBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

@SuppressWarnings({"unchecked", "rawtypes"})
class DynamicReportRESTControllerTest extends CtTestBase {

    // Query shared by every report; its two columns are what the analysis and the field lists are
    // checked against.
    private static final String SQL = "select classname, tablename from ct_build_entity";

    // These injected connection settings are copied into ct_data_source_config rows, so a
    // configured data source reaches the same database the application uses.
    @Value("${spring.datasource.driverClassName}")
    private String driverClass;
    @Value("${spring.datasource.url}")
    private String url;
    @Value("${spring.datasource.username}")
    private String user;
    @Value("${spring.datasource.password}")
    private String password;

    // Thirty-two hex characters, used as report codes and data source ids so that rows from
    // separate tests or runs are told apart.
    private static String unique() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    // Minimal shown report field whose display name equals its column name.
    private Map field(String name) {
        Map f = new HashMap();
        f.put("name", name);
        f.put("showName", name);
        f.put("onShow", true);
        return f;
    }

    // Posts the whole report map, so a map that already carries an id, as in the update test, goes
    // back through the same endpoint. Asserts that the envelope code is 0 and returns the data,
    // which holds the stored id.
    private Map save(Map report) {
        Map r = rest.postForObject("/rest/dynamicreport", report, Map.class);
        assertThat(r.get("code")).isEqualTo(0);
        return (Map) r.get("data");
    }

    // Builds a new report whose name is the fixed prefix plus code. A null data source id is sent
    // as is, and passing no field names gives an empty field list.
    private Map save(String code, String sql, String dataSourceConfigId, String... fieldNames) {
        Map report = new HashMap();
        report.put("name", "报表" + code);
        report.put("code", code);
        report.put("sqlStr", sql);
        report.put("dataSourceConfigId", dataSourceConfigId);
        List fields = new ArrayList();
        for (String n : fieldNames) {
            fields.add(field(n));
        }
        report.put("reportFields", fields);
        return save(report);
    }

    // params are name/value pairs turned into URI template variables, so JSON search values are
    // encoded by the template and not by hand. For ("page","1","pageSize","1") the URL becomes
    // getData/<id>?page={page}&pageSize={pageSize}& with vars {page=1, pageSize=1}. The pairs must
    // come in twos, since each step reads params[i + 1].
    private Map getData(Object id, String... params) {
        StringBuilder url = new StringBuilder("/rest/dynamicreport/getData/" + id + "?");
        Map<String, String> vars = new HashMap<>();
        for (int i = 0; i < params.length; i += 2) {
            url.append(params[i]).append("={").append(params[i]).append("}&");
            vars.put(params[i], params[i + 1]);
        }
        return rest.getForObject(url.toString(), Map.class, vars);
    }

    // The outer envelope code is the integer 0 even when the analysis fails; the outcome is the
    // string code inside data. When dataSourceConfigId is null the form field is left out entirely
    // rather than sent empty.
    private Map analysis(String sql, String dataSourceConfigId) {
        MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        form.add("sqlStr", sql);
        if (dataSourceConfigId != null) {
            form.add("dataSourceConfigId", dataSourceConfigId);
        }
        Map r = rest.postForObject("/rest/dynamicreport/analysisSql", form, Map.class);
        assertThat(r.get("code")).isEqualTo(0);
        return (Map) r.get("data");
    }

    // Writes the row straight into the table with the application's driver, URL and user but the
    // given password, so a wrong password yields a source that cannot connect.
    private String dataSourceRow(String dbPass) {
        String id = unique();
        jdbc.update("insert into ct_data_source_config (id, name, driverclass, dburl, dbuser, dbpass) values (?,?,?,?,?,?)",
                id, "ds" + id, driverClass, url, user, dbPass);
        return id;
    }

    // Lists reports with a JSON equality search on code passed as a URI variable; because codes
    // are unique, total is expected to be 1 or 0.
    private Map page(String code) {
        return (Map) rest.getForObject("/rest/dynamicreport?searchCondition={s}", Map.class,
                "[{\"name\":\"code\",\"op\":\"=\",\"value\":\"" + code + "\"}]").get("data");
    }

    @Test
    void saveWritesTheReportAndItsFields() {
        String code = unique();
        Map saved = save(code, SQL, null, "classname", "tablename");
        assertThat(jdbc.queryForObject("select sqlstr from ct_dynamic_report where id=? and deleted=0", String.class,
                saved.get("id"))).isEqualTo(SQL);
        assertThat(jdbc.queryForList("select name from ct_report_field where dynamicreportid=?", String.class,
                saved.get("id"))).containsExactlyInAnyOrder("classname", "tablename");
    }

    @Test
    void getOneAnswersTheReportWithItsFieldsAndAnEmptyDataSource() {
        Map saved = save(unique(), SQL, null, "classname");
        Map one = (Map) rest.getForObject("/rest/dynamicreport/" + saved.get("id"), Map.class).get("data");
        assertThat(one.get("sqlStr")).isEqualTo(SQL);
        assertThat((List<Map>) one.get("reportFields")).extracting(f -> f.get("name")).containsExactly("classname");
        assertThat(((Map) one.get("dataSourceConfig")).get("id")).isNull();
    }

    @Test
    void pageFindsTheReportBySearch() {
        String code = unique();
        save(code, SQL, null);
        Map page = page(code);
        assertThat(page.get("total")).isEqualTo(1);
        assertThat((List<Map>) page.get("data")).extracting(r -> r.get("name")).containsExactly("报表" + code);
    }

    @Test
    void deleteMarksTheReportDeletedAndDropsItFromThePage() {
        String code = unique();
        Map saved = save(code, SQL, null);
        rest.delete("/rest/dynamicreport?ids={id}", saved.get("id"));
        assertThat(jdbc.queryForObject("select deleted from ct_dynamic_report where id=?", Integer.class,
                saved.get("id"))).isEqualTo(1);
        assertThat(page(code).get("total")).isEqualTo(0);
    }

    @Test
    void analysisSqlListsTheColumnsOfTheFirstRow() {
        // The analysis is expected to answer the query's columns in select order.
        Map result = analysis(SQL, null);
        assertThat(result.get("code")).isEqualTo("0");
        assertThat((List<Map>) result.get("data")).extracting(f -> f.get("name")).containsExactly("classname", "tablename");
    }

    @Test
    void getDataPagesTheRowsWithSearchAndOrder() {
        Map saved = save(unique(), SQL, null, "classname", "tablename");
        // Searching classname = Dict should narrow the rows to the single seeded entity whose
        // table is sys_dict.
        Map found = (Map) getData(saved.get("id"), "searchCondition",
                "[{\"name\":\"classname\",\"op\":\"=\",\"value\":\"Dict\"}]").get("data");
        assertThat(found.get("total")).isEqualTo(1);
        assertThat((List<Map>) found.get("data")).extracting(r -> r.get("tablename")).containsExactly("sys_dict");

        // Expected values are read from the table itself, so the check holds whatever rows exist.
        // Page 1 of size 1 ordered by classname desc must hold only the greatest classname, while
        // total still counts every row.
        Integer count = jdbc.queryForObject("select count(*) from ct_build_entity", Integer.class);
        String last = jdbc.queryForObject("select max(classname) from ct_build_entity", String.class);
        Map paged = (Map) getData(saved.get("id"), "page", "1", "pageSize", "1",
                "orderCondition", "classname desc").get("data");
        assertThat(paged.get("total")).isEqualTo(count);
        assertThat((List<Map>) paged.get("data")).extracting(r -> r.get("classname")).containsExactly(last);
    }

    @Test
    void analysisSqlAnswersOneForEmptySqlTwoForNoRowsThreeForAnUnknownDataSource() {
        // The inner codes are strings: "1" for empty SQL and "2" when the query returns no row to
        // take columns from. "3", with an empty column list, answers a data source id that matches
        // no row.
        assertThat(analysis("", null).get("code")).isEqualTo("1");
        assertThat(analysis("select classname from ct_build_entity where 1=0", null).get("code")).isEqualTo("2");
        Map unknown = analysis(SQL, unique());
        assertThat(unknown.get("code")).isEqualTo("3");
        assertThat((List) unknown.get("data")).isEmpty();
    }

    @Test
    void updateReplacesTheFieldsSoOneSetRemains() {
        Map saved = save(unique(), SQL, null, "classname", "tablename");
        Map report = (Map) rest.getForObject("/rest/dynamicreport/" + saved.get("id"), Map.class).get("data");
        List<Map> fields = (List<Map>) report.get("reportFields");
        // The report as read back, ids included, is edited and posted again, so the save acts as
        // an update. tablename is dropped and packagename added; afterwards exactly classname and
        // packagename must remain, and there must still be a single report row.
        fields.removeIf(f -> "tablename".equals(f.get("name")));
        fields.add(field("packagename"));
        report.put("name", "改名");
        save(report);
        Map again = (Map) rest.getForObject("/rest/dynamicreport/" + saved.get("id"), Map.class).get("data");
        assertThat(again.get("name")).isEqualTo("改名");
        assertThat((List<Map>) again.get("reportFields")).extracting(f -> f.get("name"))
                .containsExactlyInAnyOrder("classname", "packagename");
        assertThat(jdbc.queryForObject("select count(*) from ct_dynamic_report where id=?", Integer.class,
                saved.get("id"))).isEqualTo(1);
    }

    @Test
    void aDataSourceRowRunsTheReportOnItsOwnConnection() {
        String dsId = dataSourceRow(password);
        assertThat((List<Map>) analysis(SQL, dsId).get("data")).extracting(f -> f.get("name"))
                .containsExactly("classname", "tablename");
        Map saved = save(unique(), SQL, dsId, "classname", "tablename");
        Map data = (Map) getData(saved.get("id"), "pageSize", "100").get("data");
        assertThat((List<Map>) data.get("data")).extracting(r -> r.get("tablename")).contains("sys_dict");

        // A source with a wrong password still saves, but running its report answers envelope code
        // 1.
        Map wrongPassword = save(unique(), SQL, dataSourceRow(password + "x"));
        assertThat(getData(wrongPassword.get("id")).get("code")).isEqualTo(1);
    }

    // Counts the server sessions on the current schema in the MySQL process list; used to see
    // whether connections are left open.
    private int connections() {
        return jdbc.queryForObject("select count(*) from information_schema.processlist where db=database()", Integer.class);
    }

    @Test
    void aFailingQueryOnADataSourceRowClosesItsConnection() throws InterruptedException {
        String dsId = dataSourceRow(password);
        String bad = "select nosuch from ct_build_entity";
        // Baseline taken before the failing calls; both analysisSql and getData must answer code 1
        // on the unknown column.
        int before = connections();
        MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        form.add("sqlStr", bad);
        form.add("dataSourceConfigId", dsId);
        assertThat(rest.postForObject("/rest/dynamicreport/analysisSql", form, Map.class).get("code")).isEqualTo(1);
        assertThat(getData(save(unique(), bad, dsId).get("id")).get("code")).isEqualTo(1);
        // Closing may lag behind the response, so this polls up to 50 times at 100 ms, about five
        // seconds, before requiring the count to be back at the baseline.
        for (int i = 0; i < 50 && connections() > before; i++) {
            Thread.sleep(100);
        }
        assertThat(connections()).isEqualTo(before);
    }
}
