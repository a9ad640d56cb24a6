/*
 * Turns certificate paths into files and renders each file as a DALP certificate element holding
 * the Base64 of its DER encoding. generateTrustCertData collects every element before it prints,
 * so one bad file stops the run with nothing on stdout. PackageHelper calls encodeCertificate
 * directly when it fills ${trustCertificates}.
 */
package mps.client.smartsdk.install;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.binary.Base64;

/**
 * The trust certificates given on the command line, and their encoding for a DALP file.
 */
public class CertManager {
    private final List<File> _certFiles = new ArrayList<>();

    /**
     * Paths are only wrapped here and not checked, so a missing file shows up later, when a
     * certificate is encoded.
     */
    public CertManager(List<String> certificatePaths) {
        for (String path : certificatePaths) {
            _certFiles.add(new File(path));
        }
    }

    public List<File> getCertFiles() {
        return _certFiles;
    }

    /**
     * Prints the DALP data of every certificate. Returns InvalidArguments, naming the file, when
     * one is missing or holds no certificate; nothing is printed to stdout in that case.
     */
    public int generateTrustCertData() {
        // Output is all or nothing: printing only after the loop keeps the elements of earlier,
        // valid files off stdout when a later file fails.
        StringBuilder data = new StringBuilder();
        for (File certFile : _certFiles) {
            try {
                data.append(encodeCertificate(certFile)).append('\n');
            } catch (IOException ex) {
                System.err.println(ex.getMessage());
                return ExitCode.InvalidArguments.getValue();
            }
        }
        System.out.print(data);
        return ExitCode.Success.getValue();
    }

    /**
     * The DALP element of one certificate, PEM or DER: the Base64 of its DER bytes.
     */
    public static String encodeCertificate(File certFile) throws IOException {
        try (InputStream in = new FileInputStream(certFile)) {
            // generateCertificate accepts PEM or DER from the stream, and getEncoded always
            // returns DER, so both inputs give the same Base64 text.
            byte[] der = CertificateFactory.getInstance("X.509").generateCertificate(in).getEncoded();
            return "<certificate>" + Base64.encodeBase64String(der) + "</certificate>";
        } catch (IOException | CertificateException ex) {
            // Both kinds of failure become an IOException whose message names the file;
            // generateTrustCertData prints that message to stderr.
            throw new IOException("Not a readable certificate: " + certFile + " (" + ex.getMessage() + ")", ex);
        }
    }
}
