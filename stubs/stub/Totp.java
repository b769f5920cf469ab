// Stand-in for the exchange backend: RFC 6238 one-time codes (Base32 secret, HMAC-SHA1, 6 digits, 30 s)
// for two-step login and the security page. Not the real service.
package stub;

import java.security.SecureRandom;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Generates Base32 secrets and RFC 6238 time-based codes: the secret is decoded to a key, the
 * 30-second step counter is signed with HMAC-SHA1 and cut down to six digits, and verification
 * also accepts the neighbouring steps.
 */
public final class Totp {
    private static final String B32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
    private static final SecureRandom RND = new SecureRandom();

    private Totp() {}

    /** A new 20-byte key as Base32 (32 characters). */
    public static String newSecret() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 32; i++) sb.append(B32.charAt(RND.nextInt(32)));
        return sb.toString();
    }

    static byte[] decode(String s) {
        s = s.replace(" ", "").replace("=", "").toUpperCase();
        byte[] out = new byte[s.length() * 5 / 8];
        int buf = 0, bits = 0, n = 0;
        for (char c : s.toCharArray()) {
            buf = (buf << 5) | B32.indexOf(c);
            bits += 5;
            if (bits >= 8) {
                out[n++] = (byte) (buf >> (bits - 8));
                bits -= 8;
            }
        }
        return out;
    }

    /** The code of the 30 s step holding timeMs. */
    public static String code(String secret, long timeMs) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(decode(secret), "HmacSHA1"));
            long step = timeMs / 30000L;
            byte[] msg = new byte[8];
            for (int i = 7; i >= 0; i--) { msg[i] = (byte) step; step >>= 8; }
            byte[] h = mac.doFinal(msg);
            int o = h[h.length - 1] & 0xf;
            int v = ((h[o] & 0x7f) << 24) | ((h[o + 1] & 0xff) << 16) | ((h[o + 2] & 0xff) << 8) | (h[o + 3] & 0xff);
            return String.format("%06d", v % 1000000);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** True when code matches the current step or one step either side (clock drift). */
    public static boolean verify(String secret, String code) {
        if (secret == null || secret.isEmpty() || code == null) return false;
        long now = Stub.now();
        for (int d = -1; d <= 1; d++) if (code(secret, now + d * 30000L).equals(code.trim())) return true;
        return false;
    }
}
