/*
 * Opens an app package as a NIO zip file system, so the DALP inside can be read and rewritten
 * without unpacking it. Both public methods find the DALP through findDalp. idFromZip pulls the
 * product id out with a regex. replaceDalp substitutes the literal ${...} placeholders and writes
 * the text back into the zip, which reaches the disk when the file system closes.
 */
package mps.client.smartsdk.install;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Reads and rewrites the DALP descriptor inside an app package (a zip holding one *.dalp file).
 */
public class PackageHelper {
    /**
     * Captures the quoted value after <product id=, with any whitespace allowed between product
     * and id; an empty id also matches and is returned as an empty string.
     */
    private static final Pattern PRODUCT_ID = Pattern.compile("<product\\s+id=\"([^\"]*)\"");

    /**
     * The product ID from the package's DALP.
     */
    public String idFromZip(String zipPath) throws IOException {
        try (FileSystem zip = FileSystems.newFileSystem(Paths.get(zipPath))) {
            Matcher id = PRODUCT_ID.matcher(Files.readString(findDalp(zip, zipPath)));
            // find stops at the first match, so a DALP with several product elements yields the
            // first id.
            if (!id.find()) {
                throw new IOException("No product id in the DALP of " + zipPath);
            }
            return id.group(1);
        }
    }

    /**
     * Fills the DALP's placeholders in place; a null value fills in as empty.
     */
    public void replaceDalp(File zipFile, String deviceId, String serverUrl, String pullPrintUrl, String workflow,
            String textZoom, List<File> certFiles, String jwtSecret, String nonExistUserLogin) throws IOException {
        // Every certificate is encoded before the zip is opened, so an unreadable certificate
        // leaves the package untouched. The elements are joined with no separator.
        StringBuilder certificates = new StringBuilder();
        for (File certFile : certFiles) {
            certificates.append(CertManager.encodeCertificate(certFile));
        }
        try (FileSystem zip = FileSystems.newFileSystem(zipFile.toPath())) {
            Path dalp = findDalp(zip, zipFile.getPath());
            // String.replace swaps every occurrence literally, with no regex, so a placeholder
            // that appears twice is filled twice and one that is absent is ignored.
            String text = Files.readString(dalp)
                .replace("${deviceId}", Objects.toString(deviceId, ""))
                .replace("${siteServiceUrl}", Objects.toString(serverUrl, ""))
                .replace("${pullPrintUrl}", Objects.toString(pullPrintUrl, ""))
                .replace("${workflow}", Objects.toString(workflow, ""))
                .replace("${textZoom}", Objects.toString(textZoom, ""))
                .replace("${trustCertificates}", certificates)
                .replace("${jwtSecret}", Objects.toString(jwtSecret, ""))
                .replace("${nonExistUserLogin}", Objects.toString(nonExistUserLogin, ""));
            // The new text replaces the entry inside the zip file system; the archive on disk is
            // rewritten when the try block closes it.
            Files.writeString(dalp, text);
        }
    }

    private static Path findDalp(FileSystem zip, String zipPath) throws IOException {
        try (Stream<Path> entries = Files.walk(zip.getPath("/"))) {
            // The order of Files.walk decides which DALP is used when a package holds more than
            // one.
            return entries.filter(entry -> entry.toString().endsWith(".dalp")).findFirst()
                .orElseThrow(() -> new IOException("No DALP file in " + zipPath));
        }
    }
}
