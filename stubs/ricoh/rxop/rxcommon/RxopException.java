// Stand-in for the device maker's remote-install library (no registry serves it): a failed device call.
package ricoh.rxop.rxcommon;

public class RxopException extends Exception {
    private final StatusCode _statusCode;

    public RxopException(StatusCode statusCode, String message) {
        super(statusCode + ": " + message);
        _statusCode = statusCode;
    }

    public StatusCode getStatusCode() {
        return _statusCode;
    }
}
