/*
 * Calls the tools REST endpoints through the shared test context: dictionary items under a parent
 * code, valid rows of an entity's table, pinyin names and table existence. Codes and titles are
 * built from random UUIDs, so each check picks out only its own rows in the shared database.
 */
package com.bellerex.ct.common;

import static org.assertj.core.api.Assertions.assertThat;

import com.bellerex.ct.CtTestBase;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

@SuppressWarnings({"unchecked", "rawtypes"})
class ToolsRESTControllerTest extends CtTestBase {

    @Test
    void dictItemsAnswersTheValidItemsUnderAParentCode() {
        String parent = UUID.randomUUID().toString().replace("-", "");
        // Items a and b have deleted 0 and c has deleted 1, so only the first two count as valid.
        String[][] items = {{"a", "0"}, {"b", "0"}, {"c", "1"}};
        for (String[] item : items) {
            jdbc.update("insert into sys_dict (id, code, name, parentcode, deleted) values (?,?,?,?,?)",
                    UUID.randomUUID().toString().replace("-", ""), parent + item[0], item[0], parent, Integer.valueOf(item[1]));
        }
        Map r = rest.getForObject("/rest/tools/dictItems?tableName=sys_dict&dictCode={c}", Map.class, parent);
        assertThat((List<Map>) r.get("data")).extracting(d -> d.get("code")).containsExactlyInAnyOrder(parent + "a", parent + "b");
    }

    @Test
    void dictItemsAnswersTheValidRowsOfARegisteredEntitysTable() {
        // "if not exists" lets later runs reuse the table that an earlier run left behind.
        jdbc.execute("create table if not exists dvp_scan_note (id varchar(64) not null primary key, title varchar(255), dictid varchar(64), chuangjr varchar(50), deleted int default 0)");
        String name = UUID.randomUUID().toString().replace("-", "");
        // Inserts one row with deleted 0 and one with deleted 1; only the first may come back.
        for (int deleted = 0; deleted < 2; deleted++) {
            jdbc.update("insert into dvp_scan_note (id, title, deleted) values (?,?,?)",
                    UUID.randomUUID().toString().replace("-", ""), name + deleted, deleted);
        }
        Map r = rest.getForObject("/rest/tools/dictItems?tableName=dvp_scan_note", Map.class);
        // contains rather than containsExactly, because the reused table keeps rows from earlier
        // runs.
        assertThat((List<Map>) r.get("data")).extracting(d -> d.get("title")).contains(name + "0").doesNotContain(name + "1");
    }

    @Test
    void pinyinAnswersFieldClassAndTableNames() {
        Map data = (Map) rest.getForObject("/rest/tools/pinyin?hanzi={h}", Map.class, "创建时间").get("data");
        assertThat(data.get("filedName")).isEqualTo("chuangjshj");
        assertThat(data.get("className")).isEqualTo("ChuangJianShiJian");
        assertThat(data.get("tableName")).isEqualTo("chuangjianshijian");
    }

    @Test
    void tableExistReadsTheDatabaseMetadata() {
        // ct_build_entity is one of the program's own tables, so it must exist, while nosuchtable
        // must not.
        assertThat(rest.getForObject("/rest/tools/tableExist?tableName=ct_build_entity", Map.class).get("data")).isEqualTo(true);
        assertThat(rest.getForObject("/rest/tools/tableExist?tableName=nosuchtable", Map.class).get("data")).isEqualTo(false);
    }
}
