/*
 * Keeps the login token, chosen symbol, chart interval, user JSON and a device id in one private
 * SharedPreferences file. Getters return defaults when init has not run, but setters use sp
 * directly, so init must come first. Writes use apply.
 */
package top.dratemex.exchange;

import android.content.Context;
import android.content.SharedPreferences;

/** 本地存储：登录 token / 选中币对 / K 线周期 / 账户快照 / 设备标识。 */
public final class Store {

    private static final String SP_NAME = "dratemex";
    private static SharedPreferences sp;

    private Store() {}

    public static void init(Context ctx) {
        sp = ctx.getApplicationContext().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public static String token() { return sp != null ? sp.getString("token", "") : ""; }
    public static void setToken(String t) { sp.edit().putString("token", t == null ? "" : t).apply(); }

    public static String symbol() {
        String s = sp != null ? sp.getString("symbol", "") : "";
        // A missing or empty symbol falls back to BTCUSDT.
        return s == null || s.isEmpty() ? "BTCUSDT" : s;
    }
    public static void setSymbol(String s) { sp.edit().putString("symbol", s).apply(); }

    public static String interval() {
        String i = sp != null ? sp.getString("interval", "") : "";
        // A missing or empty interval falls back to "1m".
        return i == null || i.isEmpty() ? "1m" : i;
    }
    public static void setInterval(String v) { sp.edit().putString("interval", v).apply(); }

    public static String userJson() { return sp != null ? sp.getString("user", "") : ""; }
    public static void setUserJson(String s) { sp.edit().putString("user", s == null ? "" : s).apply(); }

    /**
     * Signed-in means only that a non-empty token is stored; the token is not checked.
     */
    public static boolean loggedIn() { return !token().isEmpty(); }

    public static String email() {
        String j = userJson();
        if (j == null || j.isEmpty()) return "";
        // Malformed JSON or a missing email field both give "".
        try { return new org.json.JSONObject(j).optString("email", ""); } catch (Exception e) { return ""; }
    }

    /** 稳定的设备唯一标识：首次随机生成并持久化。 */
    public static String deviceId() {
        // Before init, no id is generated and "" is returned.
        if (sp == null) return "";
        String v = sp.getString("device_id", "");
        if (v == null || v.isEmpty()) {
            // A random UUID without hyphens gives 32 hex characters, and it is kept for all later
            // calls.
            v = java.util.UUID.randomUUID().toString().replace("-", "");
            sp.edit().putString("device_id", v).apply();
        }
        return v;
    }
}
