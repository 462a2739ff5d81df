// Plain stand-in for the platform's upload service (com.bellerex.upload.utils), not the real service: it keeps the
// relations between records and their attachments in memory, keyed by class name + field + record id.
package com.bellerex.upload.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class UploadUtil {

    private static final Map<String, List<String>> RELATIONS = new HashMap<>();

    private static String key(String className, String fieldName, String id) {
        return className + "#" + fieldName + "#" + id;
    }

    /** The record's attachments as maps {id: attachmentId}. */
    public static synchronized List getAttachmentList(String className, String fieldName, String id) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (String attachmentId : RELATIONS.getOrDefault(key(className, fieldName, id), new ArrayList<>())) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", attachmentId);
            out.add(m);
        }
        return out;
    }

    /** Adds the attachments to the record; blank ids are ignored. */
    public static synchronized void saveAttachRelation(String className, String fieldName, String id, String[] attachmentIds) {
        List<String> list = RELATIONS.computeIfAbsent(key(className, fieldName, id), k -> new ArrayList<>());
        if (attachmentIds != null) {
            for (String a : attachmentIds) {
                if (a != null && !a.trim().isEmpty() && !list.contains(a.trim())) {
                    list.add(a.trim());
                }
            }
        }
    }

    /** Replaces the record's attachments; blank ids are ignored. */
    public static synchronized void updateAttachmentRow(String className, String fieldName, String id, String[] attachmentIds) {
        RELATIONS.remove(key(className, fieldName, id));
        saveAttachRelation(className, fieldName, id, attachmentIds);
    }

    /** Removes the records' attachment relations (there are no stored files to delete here). */
    public static synchronized void deleteAttachmentRow(String[] ids, String className, String fieldName, boolean deleteFile) {
        if (ids != null) {
            for (String id : ids) {
                RELATIONS.remove(key(className, fieldName, id));
            }
        }
    }
}
