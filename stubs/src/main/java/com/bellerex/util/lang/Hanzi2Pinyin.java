// Stand-in for the platform library com.bellerex.util.lang: names made from Chinese text via pinyin4j.
package com.bellerex.util.lang;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import java.util.ArrayList;
import java.util.List;

public class Hanzi2Pinyin {

    private static final HanyuPinyinOutputFormat FORMAT = new HanyuPinyinOutputFormat();

    static {
        FORMAT.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        FORMAT.setVCharType(HanyuPinyinVCharType.WITH_V);
    }

    /** First syllable in full, then each syllable's initial (zh/ch/sh whole) capitalised: 创建时间 → chuangJShJ. */
    public static String getAttributeName(String hanzi) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (String[] t : tokens(hanzi)) {
            if (t[1] == null) {
                sb.append(t[0]);
            } else if (first) {
                sb.append(t[1]);
            } else {
                String s = t[1];
                String initial = s.length() > 1 && (s.startsWith("zh") || s.startsWith("ch") || s.startsWith("sh"))
                        ? s.substring(0, 2) : s.substring(0, 1);
                sb.append(capitalise(initial));
            }
            first = false;
        }
        return sb.toString();
    }

    /** Every syllable in full, capitalised: 创建时间 → ChuangJianShiJian. */
    public static String getClassName(String hanzi) {
        StringBuilder sb = new StringBuilder();
        for (String[] t : tokens(hanzi)) {
            sb.append(t[1] == null ? t[0] : capitalise(t[1]));
        }
        return sb.toString();
    }

    /** Every syllable in full, lower case: 创建时间 → chuangjianshijian. */
    public static String getBagName(String hanzi) {
        StringBuilder sb = new StringBuilder();
        for (String[] t : tokens(hanzi)) {
            sb.append(t[1] == null ? t[0] : t[1]);
        }
        return sb.toString();
    }

    /** {text, syllable}: a Chinese character with its pinyin, or a run of other characters with null. */
    private static List<String[]> tokens(String hanzi) {
        List<String[]> out = new ArrayList<>();
        if (hanzi == null) {
            return out;
        }
        StringBuilder other = new StringBuilder();
        for (char c : hanzi.toCharArray()) {
            String syllable = pinyin(c);
            if (syllable == null) {
                other.append(c);
                continue;
            }
            if (other.length() > 0) {
                out.add(new String[]{other.toString(), null});
                other.setLength(0);
            }
            out.add(new String[]{String.valueOf(c), syllable});
        }
        if (other.length() > 0) {
            out.add(new String[]{other.toString(), null});
        }
        return out;
    }

    private static String pinyin(char c) {
        try {
            String[] all = PinyinHelper.toHanyuPinyinStringArray(c, FORMAT);
            return all == null || all.length == 0 || all[0].isEmpty() ? null : all[0];
        } catch (BadHanyuPinyinOutputFormatCombination e) {
            throw new IllegalStateException(e);
        }
    }

    private static String capitalise(String s) {
        return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }
}
