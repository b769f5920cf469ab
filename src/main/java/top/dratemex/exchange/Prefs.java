/*
 * Stores the display language and the fiat currency in one private SharedPreferences file and
 * normalises values on both read and write. As a result, callers only ever get a value from LANGS
 * or FIATS.
 */
package top.dratemex.exchange;

import android.content.Context;
import android.content.SharedPreferences;

/** App-wide user preferences: display language and fiat currency. */
public final class Prefs {
    private static final String FILE = "dratemex_prefs";
    private static final String K_LANG = "lang";
    private static final String K_FIAT = "fiat";

    public static final String[] LANGS = {"zh", "en"};
    public static final String[] FIATS = {"USDT", "USD", "CNY", "HKD"};

    private Prefs() {}

    /**
     * Going through the application context means any Context reaches the same file.
     */
    private static SharedPreferences sp(Context c) {
        return c.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public static String lang(Context c) {
        String v = sp(c).getString(K_LANG, "zh");
        // Anything other than "en", including a missing key, reads as "zh".
        return "en".equals(v) ? "en" : "zh";
    }

    public static void setLang(Context c, String lang) {
        sp(c).edit().putString(K_LANG, "en".equals(lang) ? "en" : "zh").apply();
    }

    public static String fiat(Context c) {
        String v = sp(c).getString(K_FIAT, "USDT");
        if (v == null) return "USDT";
        v = v.toUpperCase();
        // The stored value is upper-cased before matching: "hkd" reads as "HKD", while an unlisted
        // code such as "EUR" reads as "USDT".
        for (String f : FIATS) if (f.equals(v)) return v;
        return "USDT";
    }

    public static void setFiat(Context c, String fiat) {
        String v = fiat == null ? "USDT" : fiat.toUpperCase();
        boolean ok = false;
        for (String f : FIATS) if (f.equals(v)) { ok = true; break; }
        // A null or unlisted code is stored as USDT. apply writes the change asynchronously.
        sp(c).edit().putString(K_FIAT, ok ? v : "USDT").apply();
    }
}
