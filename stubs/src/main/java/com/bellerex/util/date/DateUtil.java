// Stand-in for the platform library com.bellerex.util.date: the current time as text.
package com.bellerex.util.date;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class DateUtil {

    public static String format() {
        return format("yyyy-MM-dd HH:mm:ss");
    }

    public static String format(String pattern) {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern(pattern));
    }
}
