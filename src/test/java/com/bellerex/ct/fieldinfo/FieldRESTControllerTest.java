/*
 * Checks the field REST endpoints against entities saved through BuildEntityService. Each entity
 * is named with a random ten-character suffix so that class, package and table names stay
 * distinct. entity builds String fields of length 50 with hasDeleted set, and the tests expect the
 * saved entity to gain id and deleted fields next to the given ones. The foreign key test reads
 * the fields, attaches a relation to some of them, posts them back and reads them again to see
 * which relations were kept.
 */
package com.bellerex.ct.fieldinfo;

import static org.assertj.core.api.Assertions.assertThat;

import com.bellerex.ct.CtTestBase;
import com.bellerex.ct.buildentity.domain.BuildEntity;
import com.bellerex.ct.buildentity.service.BuildEntityService;
import com.bellerex.ct.fieldinfo.domain.FieldInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class FieldRESTControllerTest extends CtTestBase {

    @Autowired
    private BuildEntityService buildEntityService;

    /**
     * Ten hex characters drawn once per test instance and appended to every generated name.
     */
    private final String u = UUID.randomUUID().toString().replace("-", "").substring(0, 10);

    /**
     * Returns the saved entity's id. cls is lowercased into the table name, so Get with suffix abc
     * gives ct_fget_abc.
     */
    private String entity(String cls, String... fieldNames) {
        BuildEntity e = new BuildEntity();
        e.setPackageName("com.h5.f" + u);
        e.setClassName(cls + u);
        e.setTableName("ct_f" + cls.toLowerCase() + "_" + u);
        e.setHasDeleted(true);
        List<FieldInfo> fields = new ArrayList<>();
        for (String n : fieldNames) {
            FieldInfo f = new FieldInfo();
            f.setName(n);
            f.setType("String");
            f.setLength("50");
            f.setDescription(n);
            fields.add(f);
        }
        e.setFieldInfoList(fields);
        return buildEntityService.saveEntity(e).getId();
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> list(String path) {
        Map<?, ?> r = rest.getForObject(path, Map.class);
        assertThat(r.get("code")).as(path).isEqualTo(0);
        return (List<Map<String, Object>>) r.get("data");
    }

    @Test
    void getAndGetAllListTheEntitysFields() {
        String id = entity("Get", "title", "body");
        assertThat(list("/rest/field/" + id)).extracting(m -> m.get("name")).containsExactlyInAnyOrder("id", "deleted", "title", "body");
        assertThat(list("/rest/field/getAll/" + id)).extracting(m -> m.get("buildEntityId")).hasSize(4).containsOnly(id);
    }

    @Test
    void getUniqueAnswersThePrimaryKeyOfTheCreatedTable() {
        String id = entity("Uni", "title");
        // The primary key is read from a real table, so createTable must succeed before the
        // endpoint is asked.
        assertThat(buildEntityService.createTable(id)).isTrue();
        assertThat(list("/rest/field/getUnique/" + id)).extracting(m -> m.get("name")).containsExactly("id");
    }

    @Test
    void typeListsTheFieldTypes() {
        assertThat(list("/rest/field/type")).asList().containsExactly("String", "int", "boolean", "Upload");
    }

    @Test
    void foreignKeysAreReadWithTheirRelationAndReplacedSoFieldsLeftOutLoseIt() {
        String target = entity("Target", "code");
        String id = entity("Src", "a", "b");
        String path = "/rest/field/ForeignKey/" + id;
        List<Map<String, Object>> fields = list(path);
        // Every field except id and deleted is pointed at the code column of the Target entity.
        for (Map<String, Object> f : fields) {
            if (!"id".equals(f.get("name")) && !"deleted".equals(f.get("name"))) {
                f.putAll(Map.of("relaEntityID", target, "relaTableName", "ct_ftarget_" + u, "relaTableId", "code",
                        "relaTableShowName", "code"));
            }
        }
        assertThat(rest.postForObject(path, fields, Map.class).get("code")).isEqualTo(0);
        // what GET answers can be posted back as it is
        assertThat(rest.postForObject(path, list(path), Map.class).get("code")).isEqualTo(0);
        assertThat(list(path)).filteredOn(f -> f.get("relaTableName") != null).extracting(f -> f.get("name"))
                .containsExactlyInAnyOrder("a", "b");
        assertThat(list(path)).filteredOn(f -> "a".equals(f.get("name"))).singleElement()
                .satisfies(f -> assertThat(f).containsEntry("relaEntityID", target).containsEntry("relaTableId", "code"));

        // Posting the list without b replaces the stored relations, so b must lose its relation
        // while a keeps it.
        fields.removeIf(f -> "b".equals(f.get("name")));
        rest.postForObject(path, fields, Map.class);
        assertThat(list(path)).filteredOn(f -> f.get("relaTableName") != null).extracting(f -> f.get("name"))
                .containsExactly("a");
    }
}
