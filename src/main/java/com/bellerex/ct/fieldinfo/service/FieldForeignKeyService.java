/*
 * Reads and rewrites the relation columns of the ct_field_info rows that belong to one build
 * entity, using SQL helpers inherited from BaseService; reads return maps in initOrder, and a save
 * clears the relations and then reapplies them in one transaction.
 */
package com.bellerex.ct.fieldinfo.service;

import com.bellerex.ct.fieldinfo.domain.FieldInfo;
import com.bellerex.ct.fieldinfo.mapper.FieldInfoMapper;
import com.bellerex.mybatis.ty.service.BaseService;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 外键信息服务层
 *
 */
@Service("fieldForeignKeyService")
public class FieldForeignKeyService extends BaseService<FieldInfoMapper, FieldInfo> {

    /**
     * 根据实体id查出所有关联关系
     *
     * @param buildEntityId 生成实体ID
     */
    @Transactional(readOnly = true)
    public List<Map<String, Object>> findByBuildEntityId(String buildEntityId) {
        // The column aliases become the map keys, such as relaEntityID and relaTableShowName.
        return findBySql2Map("SELECT id id,buildentityid buildEntityId, description description,name name,type type,relaentityid relaEntityID \r\n" +
                ",relatablename relaTableName,relatableid relaTableId,relatableshowname relaTableShowName \r\n" +
                "from ct_field_info f\r\n" +
                "where buildentityid=? order by initOrder", new Object[]{buildEntityId});
    }

    /**
     * 先清空该实体已有的关联，再逐条写入新的关联
     */
    @Transactional
    public void saveRelations(String buildEntityId, List<FieldInfo> fieldInfos) {
        // Clearing first means any of the entity's fields left out of fieldInfos ends up with no
        // relation afterwards.
        this.execNoResultSql("update ct_field_info set relaentityid=null,relatablename=null,relatableid=null,relatableshowname=null where buildentityid=? and relaentityid is not null ", new Object[]{buildEntityId});
        if (fieldInfos != null && fieldInfos.size() > 0) {
            for (FieldInfo fi : fieldInfos) {
                // Each update matches both the entity id and the field id, so an id that belongs
                // to another entity changes no rows.
                this.execNoResultSql("update ct_field_info set relaentityid=?,relatablename=?,relatableid=?,relatableshowname=? where buildentityid=? and id=? ", new Object[]{fi.getRelaEntityID(), fi.getRelaTableName(), fi.getRelaTableId(), fi.getRelaTableShowName(), buildEntityId, fi.getId()});
            }
        }
    }
}
