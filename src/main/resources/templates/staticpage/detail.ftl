<#assign url = "/" + requestMappingStr?remove_beginning("/")>
<#assign shown = []>
<template>
  <div class="${entityName?uncap_first}-detail">
    <el-form label-width="120px">
<#list form_ConfigList as field>
<#if (field.detailshow!false) && !shown?seq_contains(field.name)>
<#assign shown = shown + [field.name]>
      <el-form-item label="${field.description!field.name}">{{ entity.${field.name} }}</el-form-item>
</#if>
</#list>
      <el-form-item>
        <el-button @click="$router.back()">返回</el-button>
      </el-form-item>
    </el-form>
  </div>
</template>

<script>
import axios from 'axios'

export default {
  name: '${entityName}Detail',
  data() {
    return { entity: {} }
  },
  created() {
    axios.get('${url}/' + this.$route.query.id).then(res => {
      this.entity = res.data.data || {}
    })
  }
}
</script>
