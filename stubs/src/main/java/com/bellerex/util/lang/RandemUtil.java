// Stand-in for the platform library com.bellerex.util.lang: random strings.
package com.bellerex.util.lang;

import java.util.concurrent.ThreadLocalRandom;

public class RandemUtil {

    /** n random decimal digits. */
    public static String getRandemNumStr(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(ThreadLocalRandom.current().nextInt(10));
        }
        return sb.toString();
    }
}
