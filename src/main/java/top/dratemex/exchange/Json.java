package top.dratemex.exchange;

import org.json.JSONArray;
import org.json.JSONObject;

/** JSON 辅助，缺省时统一给默认值。 */
public final class Json {
    private Json() {}

    /**
     * First non-null array wins, checked in the order list, tickers, items, data. Anything else
     * yields an empty array, never null.
     */
    public static org.json.JSONArray arr(Object o) {
        if (o instanceof org.json.JSONArray) return (org.json.JSONArray) o;
        if (o instanceof org.json.JSONObject) {
            // 兼容 { list: [...] } 或 { tickers: [...] }
            org.json.JSONArray a = ((org.json.JSONObject)o).optJSONArray("list");
            if (a != null) return a;
            a = ((org.json.JSONObject)o).optJSONArray("tickers");
            if (a != null) return a;
            a = ((org.json.JSONObject)o).optJSONArray("items");
            if (a != null) return a;
            a = ((org.json.JSONObject)o).optJSONArray("data");
            if (a != null) return a;
        }
        return new org.json.JSONArray();
    }

    public static org.json.JSONObject obj(Object o) {
        // Null or non-object input gives a new empty object.
        return (o instanceof org.json.JSONObject) ? (org.json.JSONObject) o : new org.json.JSONObject();
    }

    /**
     * A null object and a missing key both give 0, which cannot be told apart from a stored 0.
     */
    public static long l(org.json.JSONObject o, String key) {
        return o != null ? o.optLong(key, 0) : 0;
    }
    public static double d(org.json.JSONObject o, String key) {
        return o != null ? o.optDouble(key, 0) : 0;
    }
    public static String s(org.json.JSONObject o, String key) {
        return o != null ? o.optString(key, "") : "";
    }
    public static int i(org.json.JSONObject o, String key, int def) {
        return o != null ? o.optInt(key, def) : def;
    }
}
