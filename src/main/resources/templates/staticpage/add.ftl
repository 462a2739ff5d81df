<#assign url = "/" + requestMappingStr?remove_beginning("/")>
<template>
  <div class="${entityName?uncap_first}-add">
    <el-form :model="entity" label-width="120px">
      <el-row>
<#list add_showList as field>
        <el-col :span="${field.colValue!"12"}">
          <el-form-item label="${field.description!field.name}" prop="${field.name}">
<#if field.formFieldType! == "DatePicker">
            <el-date-picker v-model="entity.${field.name}" type="date"<#if field.datePattern?has_content> value-format="${field.datePattern}"</#if> />
<#elseif field.formFieldType! == "DateTimePicker">
            <el-date-picker v-model="entity.${field.name}" type="datetime"<#if field.datePattern?has_content> value-format="${field.datePattern}"</#if> />
<#elseif field.formFieldType! == "TimePicker">
            <el-time-picker v-model="entity.${field.name}"<#if field.datePattern?has_content> value-format="${field.datePattern}"</#if> />
<#else>
            <el-input v-model="entity.${field.name}" />
</#if>
          </el-form-item>
        </el-col>
</#list>
      </el-row>
      <el-form-item>
        <el-button type="primary" @click="save">保存</el-button>
        <el-button @click="$router.back()">返回</el-button>
      </el-form-item>
    </el-form>
  </div>
</template>

<script>
import axios from 'axios'

export default {
  name: '${entityName}Add',
  data() {
    return {
      entity: {
<#list add_showList as field>
        ${field.name}: null<#sep>,</#sep>
</#list>
      }
    }
  },
  methods: {
    save() {
      axios.post('${url}', this.entity).then(res => {
        if (res.data.code === 0) {
          this.$router.back()
        }
      })
    }
  }
}
</script>
