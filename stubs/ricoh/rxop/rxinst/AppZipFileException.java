// Stand-in for the device maker's remote-install library (no registry serves it): an unreadable app package.
package ricoh.rxop.rxinst;

public class AppZipFileException extends Exception {
    public AppZipFileException(String message, Throwable cause) {
        super(message, cause);
    }
}
