/*
 * Converts amounts stored as longs scaled by 1e8 to and from decimal text, and formats
 * percentages, abbreviated magnitudes and clock times. Each long-to-text method divides by SCALE
 * in BigDecimal, truncating toward zero, then either strips trailing zeros (units, amount) or adds
 * thousands separators (price, money). parse goes the other way: it scales up and rounds half up.
 */
package top.dratemex.exchange;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Calendar;
import java.util.Locale;

/** 金额：内部一律 long 「元×1e8」；展示/解析都从整数精确算，不过 double。 */
public final class Fmt {
    private Fmt() {}
    public static final long SCALE = 100_000_000L; // 1e8
    private static final BigDecimal B_SCALE = BigDecimal.valueOf(SCALE);

    /** long(元×1e8) → 元的十进制（去尾零）。ROUND_DOWN：不让展示值大于实际。 */
    public static String units(long e8, int maxFrac) {
        // e8=123456789 with maxFrac=4 gives "1.2345", because the dropped digits are cut, not
        // rounded; -123456789 gives "-1.2345".
        return trim(BigDecimal.valueOf(e8).divide(B_SCALE, maxFrac, RoundingMode.DOWN).toPlainString(), maxFrac);
    }

    /** 输入解析：元的数字 → long(元×1e8)。用 BigDecimal 精确（"0.1234"×1e8 不会因 double 丢精度）。 */
    public static long parse(String s) {
        if (s == null) s = "";
        s = s.trim();
        if (s.isEmpty()) return 0L;
        try {
            // Rounds half up to a whole stored unit, so "0.000000015" becomes 2. An out-of-range
            // result makes longValueExact throw, and that, like malformed text, yields 0.
            return new BigDecimal(s).multiply(B_SCALE).setScale(0, RoundingMode.HALF_UP).longValueExact();
        } catch (Exception e) {
            return 0L;
        }
    }

    /**
     * Checks only that BigDecimal accepts the text, exponent forms such as "1e3" included. It does
     * not check that the scaled value fits in a long the way parse requires.
     */
    public static boolean isValidNumber(String s) {
        if (s == null) s = "";
        s = s.trim();
        if (s.isEmpty()) return false;
        try { new BigDecimal(s); return true; } catch (Exception e) { return false; }
    }

    /** 报价：千分位分组，保留 maxFrac 位小数，ROUND_DOWN 不显示成超过实际。 */
    public static String price(long e8, int maxFrac) {
        // Trailing zeros are kept: e8=123400000000 with maxFrac=2 gives "1,234.00".
        return group(BigDecimal.valueOf(e8).divide(B_SCALE, maxFrac, RoundingMode.DOWN).toPlainString());
    }

    /** 持仓数量：保留 maxFrac 精度、去尾零、不分组。 */
    public static String amount(long e8, int maxFrac) {
        return trim(BigDecimal.valueOf(e8).divide(B_SCALE, maxFrac, RoundingMode.DOWN).toPlainString(), maxFrac);
    }

    /** 钱面额：固定 2 位小数，不去尾零（10.00 不精简成 10），千分位分组。 */
    public static String money(long e8) {
        return group(BigDecimal.valueOf(e8).divide(B_SCALE, 2, RoundingMode.DOWN).toPlainString());
    }

    /** 涨跌幅 pct（本身是 double）。 */
    public static String pct(double p) { return (p > 0 ? "+" : "") + String.format(Locale.US, "%.2f", p) + "%"; }

    /** 市值缩写（B/M/K）。 */
    public static String abbr(double v) {
        // Thresholds use the absolute value, so -2500 gives "-2.50K"; because %.2f rounds,
        // 999999999 stays in the M branch and prints "1000.00M".
        double a = Math.abs(v);
        if (a >= 1e9) return String.format(Locale.US, "%.2fB", v / 1e9);
        if (a >= 1e6) return String.format(Locale.US, "%.2fM", v / 1e6);
        if (a >= 1e3) return String.format(Locale.US, "%.2fK", v / 1e3);
        return String.format(Locale.US, "%.2f", v);
    }

    public static String time(long ms) {
        Calendar c = Calendar.getInstance(); c.setTimeInMillis(ms);
        Calendar now = Calendar.getInstance();
        // Compares year and day of year in the default time zone; other days get a month-day
        // prefix such as "03-07 14:05", with +1 because Calendar months start at 0.
        boolean sameDay = c.get(Calendar.YEAR) == now.get(Calendar.YEAR) && c.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR);
        String t = String.format(Locale.US, "%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
        return sameDay ? t : String.format(Locale.US, "%02d-%02d %s", c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), t);
    }

    /** K 线时间轴刻度：按周期选格式（日线看月/日，其它看时:分） */
    public static String axisTime(long ms, String range) {
        Calendar c = Calendar.getInstance(); c.setTimeInMillis(ms);
        if ("1d".equals(range)) return String.format(Locale.US, "%02d/%02d", c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
        return String.format(Locale.US, "%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
    }

    /**
     * "1.2300" becomes "1.23", and "5.0000" also loses its dangling point, becoming "5".
     */
    private static String trim(String s, int maxFrac) {
        if (s.indexOf('.') < 0) return s; // 整数不动（否则 "10" 末尾的 0 会被砍成 "1"）
        while (s.length() > 0 && s.charAt(s.length() - 1) == '0') s = s.substring(0, s.length() - 1);
        if (s.length() > 0 && s.charAt(s.length() - 1) == '.') s = s.substring(0, s.length() - 1);
        return s.isEmpty() ? "0" : s;
    }

    /** 给数字字符串的整数部分加千分位 */
    private static String group(String s) {
        int dot = s.indexOf('.');
        String intp = dot < 0 ? s : s.substring(0, dot), frac = dot < 0 ? "" : s.substring(dot);
        boolean neg = intp.startsWith("-"); if (neg) intp = intp.substring(1);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < intp.length(); i++) {
            // Puts a comma before each digit whose remaining count is a multiple of 3, so
            // "1234567" becomes "1,234,567"; the sign was stripped first, so no comma ever follows
            // it.
            if (i > 0 && (intp.length() - i) % 3 == 0) sb.append(',');
            sb.append(intp.charAt(i));
        }
        return (neg ? "-" : "") + sb + frac;
    }
}
