package ${entityInfo.packageName};

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.bellerex.mybatis.annotation.TableComment;

import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

/**
 * ${entityInfo.classDesc!}
 * 生成时间：${currentDate?string("yyyy-MM-dd HH:mm:ss")}
 */
@Data
@TableName("${entityInfo.tableName}")
@TableComment("${(entityInfo.classDesc!)?j_string}")
public class ${entityInfo.className} {
<#list entityInfo.fieldInfoList as field>

<#if field.name == "id">
    @TableId(value = "id", type = IdType.<#if entityInfo.idPloy == 1>AUTO<#else>ASSIGN_UUID</#if>)
<#elseif field.type == "Upload">
    @TableField(exist = false)
<#else>
    @TableField("${field.name?lower_case}")
</#if>
    @ApiModelProperty(value = "${(field.description!)?j_string}")
    private <#if field.type == "int">Integer<#elseif field.type == "boolean">Boolean<#else>String</#if> ${field.name};
</#list>
}
