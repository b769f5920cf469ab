// Stand-in for the exchange backend: a refused request, answered as {"ok":false,"code","message"}. Not the real service.
package stub;

public class Fail extends RuntimeException {
    public final String code;
    public final int status;

    public Fail(String code, String message) { this(code, message, 400); }

    public Fail(String code, String message, int status) {
        super(message);
        this.code = code;
        this.status = status;
    }
}
