/*
 * Adds to MyBatis-Plus CRUD a single annotated query that returns the live form configurations of
 * one list configuration in initorder order. Each row is loaded together with its FieldInfo
 * through a nested select on FieldInfoMapper.selectById.
 */
package com.bellerex.ct.formconfiginfo.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.bellerex.ct.formconfiginfo.domain.FormConfigInfo;

import java.util.List;

import org.apache.ibatis.annotations.One;
import org.apache.ibatis.annotations.Result;
import org.apache.ibatis.annotations.Results;
import org.apache.ibatis.annotations.Select;

public interface FormConfigInfoMapper extends BaseMapper<FormConfigInfo> {

    /**
     * 列表配置下未删除的表单配置，按initorder排序，并带出对应的字段信息
     *
     * @param listConfigInfoId 列表配置id
     */
    @Select("select * from ct_form_config_info where listconfiginfoid=#{listConfigInfoId} and deleted=0 order by initorder asc")
    @Results({
            // fieldinfoid is also the column of the nested select below, so MyBatis treats it as
            // already mapped and does not auto-map it. This explicit result keeps fieldInfoId
            // filled.
            @Result(property = "fieldInfoId", column = "fieldinfoid"),
            @Result(property = "fieldInfo", column = "fieldinfoid",
                    one = @One(select = "com.bellerex.ct.fieldinfo.mapper.FieldInfoMapper.selectById"))
    })
    List<FormConfigInfo> getFormConfigInfoByBuildEntityId(String listConfigInfoId);
}
