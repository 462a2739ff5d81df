package com.bellerex.ct.listconfiginfo.service;

import com.bellerex.ct.listconfiginfo.domain.ListConfigFieldInfo;
import com.bellerex.ct.listconfiginfo.mapper.ListConfigFieldInfoMapper;
import com.bellerex.mybatis.ty.service.BaseService;

import org.springframework.stereotype.Service;

/**
 * 列表字段配置服务层
 */
@Service
public class ListConfigFieldInfoService extends BaseService<ListConfigFieldInfoMapper, ListConfigFieldInfo> {
}
