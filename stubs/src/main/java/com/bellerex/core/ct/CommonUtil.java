// Stand-in for the platform library com.bellerex.core.ct: small string helpers.
package com.bellerex.core.ct;

import org.jsoup.Jsoup;
import org.jsoup.safety.Safelist;

public class CommonUtil {

    /** Strips every HTML tag from the text. */
    public static String JsoupClean(String s) {
        return s == null ? null : Jsoup.clean(s, Safelist.none());
    }

    /** Removes all whitespace. */
    public static String trimAll(String s) {
        return s == null ? null : s.replaceAll("\\s+", "");
    }

    /** n question marks joined by commas: ?,?,? */
    public static String getSqlStr(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(i == 0 ? "?" : ",?");
        }
        return sb.toString();
    }
}
