package com.bellerex.ct.fieldinfo.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.bellerex.ct.fieldinfo.domain.FieldInfo;

/**
 * Gives MyBatis-Plus generic CRUD access to ct_field_info. FormConfigInfoMapper also calls its
 * selectById to load each form configuration's field.
 */
public interface FieldInfoMapper extends BaseMapper<FieldInfo> {
}
