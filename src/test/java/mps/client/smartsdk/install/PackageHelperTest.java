/*
 * Fills the DALP of a package made by JobsTest.writePackage in place, then reads the rewritten
 * entry back with java.util.zip and compares the full text. It then reads the product id from the
 * same zip.
 */
package mps.client.smartsdk.install;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PackageHelperTest {
    @TempDir
    Path dir;

    @Test
    void replaceDalpFillsEveryPlaceholderAndNullAsEmpty() throws Exception {
        File zip = dir.resolve("app.zip").toFile();
        JobsTest.writePackage(zip.toPath(), "app-1");
        File cert = new File("src/test/resources/trust.pem");

        // Passing the same certificate twice shows that the elements are joined with no separator.
        // The null login fills as empty, which leaves a space just before </product>.
        new PackageHelper().replaceDalp(zip, "dev-1", "https://site/", "https://print/", "CAC", "120", List.of(cert, cert),
            "jwt", null);

        String certificate = CertManager.encodeCertificate(cert);
        try (ZipFile rewritten = new ZipFile(zip)) {
            assertEquals("<dalp><product id=\"app-1\">dev-1 https://site/ https://print/ CAC 120 " + certificate + certificate
                + " jwt </product></dalp>",
                new String(rewritten.getInputStream(rewritten.getEntry("app.dalp")).readAllBytes(), StandardCharsets.UTF_8));
        }
        assertEquals("app-1", new PackageHelper().idFromZip(zip.getPath()));
    }
}
