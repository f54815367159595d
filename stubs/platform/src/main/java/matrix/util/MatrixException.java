package matrix.util;

/**
 * Stand-in for the host platform: the kernel's checked exception.
 */
public class MatrixException extends Exception {
    private static final long serialVersionUID = 1L;

    public MatrixException(String message) {
        super(message);
    }

    public MatrixException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
