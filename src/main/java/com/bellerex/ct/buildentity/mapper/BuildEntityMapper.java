package com.bellerex.ct.buildentity.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.bellerex.ct.buildentity.domain.BuildEntity;

/**
 * Gives MyBatis-Plus generic CRUD access to ct_build_entity rows and adds no queries of its own.
 */
public interface BuildEntityMapper extends BaseMapper<BuildEntity> {
}
