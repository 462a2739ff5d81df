// Stand-in for the platform library com.bellerex.util.file: builds an xls sheet with hutool.
package com.bellerex.util.file;

import cn.hutool.poi.excel.ExcelUtil;
import cn.hutool.poi.excel.ExcelWriter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ExcelOperator {

    /**
     * One header row (headerAlias keys, "title;;n" shown as "title"), then one row per map with the value of
     * the row key that headerAlias names, in headerAlias order. The caller flushes the writer.
     */
    public static ExcelWriter createExcel(List<Map<String, Object>> rows, Map<String, String> headerAlias) {
        ExcelWriter writer = ExcelUtil.getWriter();
        List<String> titles = new ArrayList<>();
        List<String> keys = new ArrayList<>();
        if (headerAlias != null) {
            for (Map.Entry<String, String> e : headerAlias.entrySet()) {
                String title = e.getKey() == null ? "" : e.getKey();
                int cut = title.indexOf(";;");
                titles.add(cut >= 0 ? title.substring(0, cut) : title);
                keys.add(e.getValue());
            }
        }
        writer.writeHeadRow(titles);
        if (rows != null) {
            for (Map<String, Object> row : rows) {
                List<Object> cells = new ArrayList<>();
                for (String key : keys) {
                    Object v = row == null ? null : row.get(key);
                    cells.add(v == null ? "" : v);
                }
                writer.writeRow(cells);
            }
        }
        return writer;
    }
}
