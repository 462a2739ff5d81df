<#assign url = "/" + requestMappingStr?remove_beginning("/")>
<template>
  <div class="${entityName?uncap_first}-list">
    <div class="toolbar">
<#if entityBusiness.addBtn>
      <el-button type="primary" @click="$router.push({ path: 'add' })">新增</el-button>
</#if>
<#if entityBusiness.refreshBtn>
      <el-button @click="load">刷新</el-button>
</#if>
    </div>
    <el-table :data="rows" border>
<#list list_showList as field>
<#if field.showType>
      <el-table-column prop="<#if field.columnType == 4 && field.thisTableField && field.customFieldFullName?has_content>${(field.name + '_' + field.customFieldFullName)?lower_case}<#elseif field.columnType == 4 && !field.thisTableField && field.customFieldFullName?has_content>${(field.customFieldFullName + '_' + field.name)?lower_case}<#else>${field.name?lower_case}</#if>" label="${field.description!field.name}"<#if field.width?has_content> width="${field.width}"</#if> show-overflow-tooltip />
</#if>
</#list>
      <el-table-column label="操作">
        <template slot-scope="scope">
<#if entityBusiness.detailBtn>
          <el-button type="text" @click="$router.push({ path: 'detail', query: { id: scope.row.id } })">详情</el-button>
</#if>
<#if entityBusiness.updateBtn>
          <el-button type="text" @click="$router.push({ path: 'edit', query: { id: scope.row.id } })">修改</el-button>
</#if>
<#if entityBusiness.deleteBtn>
          <el-button type="text" @click="remove(scope.row)">删除</el-button>
</#if>
        </template>
      </el-table-column>
    </el-table>
    <el-pagination layout="total, prev, pager, next" :total="total" :page-size="pageSize" :current-page.sync="page" @current-change="load" />
  </div>
</template>

<script>
import axios from 'axios'

export default {
  name: '${entityName}List',
  data() {
    return { rows: [], total: 0, page: 1, pageSize: ${(entityBusiness.initPageSize)!"20"} }
  },
  created() {
    this.load()
  },
  methods: {
    load() {
      axios.get('${url}', { params: { page: this.page, pageSize: this.pageSize } }).then(res => {
        this.rows = res.data.data.data || []
        this.total = res.data.data.total
      })
    },
    remove(row) {
      this.$confirm('确定删除？').then(() => axios.delete('${url}/' + row.id)).then(() => this.load())
    }
  }
}
</script>
