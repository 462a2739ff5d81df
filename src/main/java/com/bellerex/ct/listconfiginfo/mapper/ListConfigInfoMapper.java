/*
 * MyBatis-Plus CRUD mapper for ListConfigInfo rows; it declares no extra methods.
 */
package com.bellerex.ct.listconfiginfo.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.bellerex.ct.listconfiginfo.domain.ListConfigInfo;

public interface ListConfigInfoMapper extends BaseMapper<ListConfigInfo> {
}
