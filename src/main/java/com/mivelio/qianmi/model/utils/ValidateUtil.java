package com.mivelio.qianmi.model.utils;

/**
 * Input checks and display masks.
 */
public class ValidateUtil {

    /**
     * 11 digits, starting with 1 and a second digit from 3 to 9.
     */
    public static boolean isMobileNO(String s) {
        return s != null && s.matches("1[3-9]\\d{9}");
    }

    /**
     * Digits only, at least one.
     */
    public static boolean isNumber(String s) {
        return s != null && s.matches("\\d+");
    }

    public static boolean isEmail(String s) {
        return s != null && s.matches("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+");
    }

    /**
     * Masks a mobile number as 138****5678; anything else comes back unchanged.
     */
    public static String replacePhone(String s) {
        if (!isMobileNO(s)) {
            return s;
        }
        return s.substring(0, 3) + "****" + s.substring(7);
    }

    /**
     * Keeps only the last character, e.g. "张三丰" gives "**丰"; null or empty gives "".
     */
    public static String replaceRealName(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i < s.length(); i++) {
            sb.append('*');
        }
        return sb.append(s.charAt(s.length() - 1)).toString();
    }
}
