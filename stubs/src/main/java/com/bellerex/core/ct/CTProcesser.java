// Stand-in for the platform library com.bellerex.core.ct: turns a list page's search JSON into a
// parameterised where clause and cleans its order text.
package com.bellerex.core.ct;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bellerex.core.logger.LoggerBox;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class CTProcesser {

    private static final List<String> OPS = Arrays.asList("=", "!=", ">", ">=", "<", "<=", "like");

    public static WhereStatementWrapper parseWhere2Wrapper(String search, String initialWhere) {
        return parseWhere2Wrapper(search, initialWhere, null);
    }

    public static WhereStatementWrapper parseWhere2Wrapper(String search, String initialWhere, Object[] initialParams) {
        List<Object> params = new ArrayList<>();
        if (initialParams != null) {
            Collections.addAll(params, initialParams);
        }
        List<String> conditions = new ArrayList<>();
        for (Object o : parseSearch(search)) {
            if (!(o instanceof JSONObject)) {
                continue;
            }
            JSONObject item = (JSONObject) o;
            String name = item.getString("name") == null ? "" : item.getString("name").replaceAll("[^A-Za-z0-9_.]", "");
            String op = item.getString("op") == null ? "" : item.getString("op").trim().toLowerCase();
            Object value = item.get("value");
            if (name.isEmpty() || !OPS.contains(op) || value == null || value.toString().trim().isEmpty()) {
                continue;
            }
            if (!(value instanceof String || value instanceof Number || value instanceof Boolean)) {
                value = value.toString();
            }
            conditions.add("(" + name + " " + op + " ?)");
            params.add("like".equals(op) ? "%" + value + "%" : value);
        }
        boolean hasInitial = initialWhere != null && !initialWhere.trim().isEmpty();
        String statement = "";
        if (hasInitial || !conditions.isEmpty()) {
            StringBuilder sb = new StringBuilder(" where ");
            if (hasInitial) {
                sb.append(initialWhere);
            }
            for (int i = 0; i < conditions.size(); i++) {
                sb.append(hasInitial || i > 0 ? " and " : "").append(conditions.get(i));
            }
            statement = sb.toString();
        }
        return new WhereStatementWrapper(statement, params.toArray());
    }

    private static JSONArray parseSearch(String search) {
        if (search == null || search.trim().isEmpty()) {
            return new JSONArray();
        }
        String s = search.trim();
        try {
            if (s.regionMatches(true, 0, "%5B", 0, 3)) {
                s = URLDecoder.decode(s, StandardCharsets.UTF_8);
            }
            JSONArray array = JSON.parseArray(s);
            return array == null ? new JSONArray() : array;
        } catch (RuntimeException e) {
            LoggerBox.EXCEPTION_LOGGER.record("查询条件格式错误，已忽略: " + search, e);
            return new JSONArray();
        }
    }

    /** " order by name desc, code" from the requested order, else from initial, else "". */
    public static String rewriteOrderStr(String order, String initial) {
        List<String> items = new ArrayList<>();
        if (order != null) {
            for (String part : order.replaceAll("[^A-Za-z0-9_., ]", "").split(",")) {
                String[] words = part.trim().split("\\s+");
                if (words[0].isEmpty() || words.length > 2) {
                    continue;
                }
                if (words.length == 2) {
                    String dir = words[1].toLowerCase();
                    if (!"asc".equals(dir) && !"desc".equals(dir)) {
                        continue;
                    }
                    items.add(words[0] + " " + dir);
                } else {
                    items.add(words[0]);
                }
            }
        }
        if (!items.isEmpty()) {
            return " order by " + String.join(",", items);
        }
        return initial != null && !initial.trim().isEmpty() ? " order by " + initial : "";
    }
}
