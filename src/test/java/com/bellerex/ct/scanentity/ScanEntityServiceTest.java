/*
 * Checks the entity scan against the ct_build_entity and ct_field_info tables. The scan at
 * application start-up is expected to have registered Dict and ScanNote before any test runs, and
 * a later call to scan() must bring fields up to date rather than duplicate them. Entity ids are
 * looked up by class name through entityId, so the tests do not depend on how ids are generated.
 */
package com.bellerex.ct.scanentity;

import static org.assertj.core.api.Assertions.assertThat;

import com.bellerex.ct.CtTestBase;
import com.bellerex.ct.scanentity.service.ScanEntityService;
import com.bellerex.util.security.MD5Util;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class ScanEntityServiceTest extends CtTestBase {

    @Autowired
    private ScanEntityService scanEntityService;

    /**
     * JdbcTemplate.queryForObject fails unless exactly one row matches, so this lookup also
     * catches a class registered twice.
     */
    private String entityId(String className) {
        return jdbc.queryForObject("select id from ct_build_entity where classname=?", String.class, className);
    }

    @Test
    void startRegistersTheDictEntityWithItsFields() {
        // No scan is called here, so these rows must come from the scan run at start-up.
        assertThat(jdbc.queryForList("select tablename from ct_build_entity where classname='Dict'", String.class))
                .containsExactly("sys_dict");
        assertThat(jdbc.queryForList("select name from ct_field_info where buildentityid=? and deleted=0", String.class,
                entityId("Dict"))).contains("id", "code", "name", "parentCode", "deleted");
    }

    @Test
    void foreignFieldGetsItsRelatedTableAndColumnAndAuditAndDeletedFlags() {
        // ScanNote.dictId carries @Foreign naming table sys_dict, column code and the Dict entity
        // path. Those three values must land in the related-table, related-column and
        // related-entity columns.
        Map<String, Object> field = jdbc.queryForMap("select * from ct_field_info where buildentityid=? and name='dictId'",
                entityId("ScanNote"));
        assertThat(field.get("relatablename")).isEqualTo("sys_dict");
        assertThat(field.get("relatableid")).isEqualTo("code");
        assertThat(field.get("relaentityid")).isEqualTo(entityId("Dict"));
        Map<String, Object> entity = jdbc.queryForMap("select * from ct_build_entity where classname='ScanNote'");
        // ScanNote declares chuangJR and deleted fields, and both flags are expected to be true
        // for it.
        assertThat(entity.get("hasauditcreate")).isEqualTo(true);
        assertThat(entity.get("hasdeleted")).isEqualTo(true);
    }

    @Test
    void aSecondScanAddsNoDuplicatesMarksFieldsThatLeftTheClassDeletedAndRestoresOnesThatCameBack() {
        String id = entityId("ScanNote");
        // The inserted id is MD5Util.getCrypt of the entity id plus the field name, which is the
        // same on every run, so any earlier 'gone' row is removed first.
        jdbc.update("delete from ct_field_info where buildentityid=? and name='gone'", id);
        // 'gone' is not a field of ScanNote, so the rescan must mark it deleted. Title is
        // declared, so setting it to deleted=1 lets the rescan show it is restored to 0.
        jdbc.update("insert into ct_field_info (id, buildentityid, name, type) values (?, ?, 'gone', 'String')",
                MD5Util.getCrypt(id + "gone"), id);
        jdbc.update("update ct_field_info set deleted=1 where buildentityid=? and name='title'", id);
        scanEntityService.scan();
        assertThat(jdbc.queryForObject("select count(*) from ct_build_entity where classname='ScanNote'", Integer.class))
                .isEqualTo(1);
        assertThat(jdbc.queryForObject("select count(*) from ct_field_info where buildentityid=? and name='title'",
                Integer.class, id)).isEqualTo(1);
        assertThat(jdbc.queryForObject("select deleted from ct_field_info where buildentityid=? and name='title'",
                Integer.class, id)).isEqualTo(0);
        assertThat(jdbc.queryForObject("select deleted from ct_field_info where buildentityid=? and name='gone'",
                Integer.class, id)).isEqualTo(1);
    }
}
