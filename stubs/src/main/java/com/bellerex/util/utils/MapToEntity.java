// Stand-in for the platform library com.bellerex.util.utils: maps query rows onto entities.
package com.bellerex.util.utils;

import com.bellerex.mybatis.ty.service.BaseDao;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MapToEntity {

    public static <T> List<T> listMapToEntity(List<Map<String, Object>> list, Class<T> c) {
        List<T> out = new ArrayList<>();
        if (list != null) {
            for (Map<String, Object> row : list) {
                out.add(BaseDao.toEntity(row, c));
            }
        }
        return out;
    }
}
