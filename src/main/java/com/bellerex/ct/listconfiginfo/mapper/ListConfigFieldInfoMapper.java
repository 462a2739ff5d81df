/*
 * MyBatis-Plus CRUD mapper for ListConfigFieldInfo rows, with no custom queries.
 */
package com.bellerex.ct.listconfiginfo.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.bellerex.ct.listconfiginfo.domain.ListConfigFieldInfo;

public interface ListConfigFieldInfoMapper extends BaseMapper<ListConfigFieldInfo> {
}
