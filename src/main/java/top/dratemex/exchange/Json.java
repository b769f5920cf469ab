/*
 * Helpers that read org.json values without throwing, substituting an empty array or object, zero,
 * an empty string or a caller default when input is missing or of the wrong type.
 */
package top.dratemex.exchange;

import org.json.JSONArray;
import org.json.JSONObject;

/** JSON 辅助，缺省时统一给默认值。 */
public final class Json {
    private Json() {}

    /**
     * Accepts a bare array or an object wrapping one; keys are tried in the order list, tickers,
     * items, data and the first array found wins.
     */
    public static JSONArray arr(Object o) {
        if (o instanceof JSONArray) return (JSONArray) o;
        if (o instanceof JSONObject) {
            // 兼容 { list: [...] } 或 { tickers: [...] }
            JSONArray a = ((JSONObject)o).optJSONArray("list");
            if (a != null) return a;
            a = ((JSONObject)o).optJSONArray("tickers");
            if (a != null) return a;
            a = ((JSONObject)o).optJSONArray("items");
            if (a != null) return a;
            a = ((JSONObject)o).optJSONArray("data");
            if (a != null) return a;
        }
        return new JSONArray();
    }

    public static JSONObject obj(Object o) {
        return (o instanceof JSONObject) ? (JSONObject) o : new JSONObject();
    }

    /**
     * A null object and a missing or non-numeric key both give 0.
     */
    public static long l(JSONObject o, String key) {
        return o != null ? o.optLong(key, 0) : 0;
    }
    public static double d(JSONObject o, String key) {
        return o != null ? o.optDouble(key, 0) : 0;
    }
    public static String s(JSONObject o, String key) {
        return o != null ? o.optString(key, "") : "";
    }
    /**
     * Unlike the other readers, the fallback here is the caller's def rather than 0.
     */
    public static int i(JSONObject o, String key, int def) {
        return o != null ? o.optInt(key, def) : def;
    }
}
