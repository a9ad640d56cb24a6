// Stand-in for the device maker's remote-install library (no registry serves it): one app in a package zip.
package ricoh.rxop.rxinst;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipFile;

public class AppZipFile {
    private final File _file;

    private AppZipFile(File file) {
        _file = file;
    }

    /** One AppZipFile per .dalp descriptor in the package; the package is read again when it is sent. */
    public static AppZipFile[] Load(File file) throws AppZipFileException {
        try (ZipFile zip = new ZipFile(file)) {
            return zip.stream().filter(entry -> entry.getName().endsWith(".dalp"))
                .map(entry -> new AppZipFile(file)).toArray(AppZipFile[]::new);
        } catch (IOException ex) {
            throw new AppZipFileException("Not a readable app package: " + file, ex);
        }
    }

    File getFile() {
        return _file;
    }
}
