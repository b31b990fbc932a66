// Plain stand-in of the host platform: the platform's runtime exception.
package kd.bos.exception;

public class KDException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final ErrorCode errorCode;

    public KDException(ErrorCode code, Object... args) {
        super(format(code, args), cause(args));
        this.errorCode = code;
    }

    public KDException(Throwable cause, ErrorCode code, Object... args) {
        super(format(code, args), cause);
        this.errorCode = code;
    }

    public KDException(String message) {
        super(message);
        this.errorCode = null;
    }

    private static String format(ErrorCode code, Object... args) {
        if (code == null) {
            return args != null && args.length > 0 ? String.valueOf(args[0]) : null;
        }
        try {
            return String.format(code.getMessage(), args);
        } catch (java.util.IllegalFormatException e) {
            return code.getMessage();
        }
    }

    private static Throwable cause(Object... args) {
        if (args != null) {
            for (Object arg : args) {
                if (arg instanceof Throwable) {
                    return (Throwable) arg;
                }
            }
        }
        return null;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
