// Stand-in for the device maker's remote-install library (no registry serves it): what a failed call reports.
package ricoh.rxop.rxcommon;

public enum StatusCode {
    AUTHENTICATION_EXCEPTION,
    CONNECTION_EXCEPTION,
    OPERATION_FAILED
}
