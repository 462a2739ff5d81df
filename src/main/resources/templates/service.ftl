<#if servicePackageName?has_content>
package ${servicePackageName};

</#if>
import ${entityPath};
import com.bellerex.core.ct.CTProcesser;
import com.bellerex.core.ct.WhereStatementWrapper;
import com.bellerex.mybatis.ty.service.BaseService;
import com.bellerex.util.view.Page;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * ${(entityBusiness.name)!entityName}服务类
 */
@Service
public class ${serviceName} extends BaseService {

	/**
	 * 列表查询的数据来源
	 */
	private static final String FROM_SQL = "${sql?j_string}";

	/**
	 * 分页查询列表数据
	 */
	@Transactional(readOnly = true)
	public Page findPage(Page page) {
		WhereStatementWrapper where = CTProcesser.parseWhere2Wrapper(page.searchCondition, "");
		page.total = getCountBySql("select count(*) from " + FROM_SQL + where.getStatement(), where.getParams());
		if (page.total.intValue() > 0) {
			page.data = pageBySql2Map(true, "select * from " + FROM_SQL + where.getStatement()
					+ CTProcesser.rewriteOrderStr(page.orderCondition, ""), page.page, page.pageSize, where.getParams());
		}
		return page;
	}

	@Transactional(readOnly = true)
	public ${entityName} get(String id) {
		return baseDao.get(${entityName}.class, id);
	}

	@Transactional
	public String add(${entityName} entity) {
		return baseDao.insert(entity);
	}

	@Transactional
	public int modify(${entityName} entity) {
		return baseDao.update(entity);
	}

	@Transactional
	public int delete(String id) {
		return baseDao.deleteById(${entityName}.class, id);
	}
}
