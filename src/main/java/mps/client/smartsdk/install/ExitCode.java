/*
 * Maps each outcome to a fixed process exit status from 0 to 7. JobsTest compares the exit codes
 * of real runs with getValue.
 */
package mps.client.smartsdk.install;

/**
 * The process exit status of each outcome.
 */
public enum ExitCode {
    Success(0),
    InvalidArguments(1),
    UnknownErrorOccurred(2),
    InstallAppFailed(3),
    InvalidCredentials(4),
    CouldNotGetDeviceAppInfo(5),
    ErrorUnzippingApplication(6),
    UninstallAppFailed(7);

    private final int _value;

    ExitCode(int value) {
        _value = value;
    }

    public int getValue() {
        return _value;
    }
}
