/*
 * Runs Main in a separate JVM, each test in its own temporary working directory, against one
 * StandInPrinter that all tests share. The tests check exit codes, the merged stdout and stderr,
 * and the state the printer records. The printer starts once and stops after the last test, so its
 * apps, settings and reboot count carry over between tests. For that reason the tests compare with
 * counts read beforehand or use distinct product IDs.
 */
package mps.client.smartsdk.install;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPrinter;

/**
 * Each job run as a user runs it: the program in its own process, in a working folder of its own,
 * against the stand-in printer.
 */
class JobsTest {
    private static StandInPrinter printer;
    private static String host;
    /**
     * These match the credentials the printer is started with, each field Base64-encoded as the
     * command line expects.
     */
    private static final String CREDS = b64("admin") + ":" + b64("secret") + ":" + b64("rpass");

    @TempDir
    Path dir;
    /**
     * Holds the merged output of the latest run; run sets it.
     */
    private String output;

    @BeforeAll
    static void startPrinter() throws Exception {
        // Port 0 takes a free port. 120 is the text zoom the printer reports, and it shows up in
        // the filled DALP checked by installAppsConfiguresAndInstallsThePackage.
        printer = StandInPrinter.start(0, "admin", "secret", "rpass", 120);
        host = "localhost:" + printer.port();
    }

    @AfterAll
    static void stopPrinter() {
        printer.stop();
    }

    private static String b64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    /** A package holding one DALP with every placeholder. */
    static void writePackage(Path zip, String productId) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("app.dalp"));
            // Single spaces separate the placeholders, so each substitution can be seen, and an
            // empty value shows as two adjacent spaces.
            out.write(("<dalp><product id=\"" + productId + "\">${deviceId} ${siteServiceUrl} ${pullPrintUrl} ${workflow}"
                + " ${textZoom} ${trustCertificates} ${jwtSecret} ${nonExistUserLogin}</product></dalp>").getBytes(StandardCharsets.UTF_8));
        }
    }

    private int run(String... args) throws Exception {
        // Uses the running JVM's java executable and classpath, so the child process loads the
        // same classes.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", System.getProperty("java.class.path"), Main.class.getName()));
        command.addAll(List.of(args));
        // The working directory is the temporary folder, so relative names such as RxspServlet.zip
        // and trust.pem resolve there.
        Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        // All output is read before waitFor, so the child never blocks on a full pipe.
        output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return process.waitFor();
    }

    @Test
    void badArgumentsPrintTheUsage() throws Exception {
        assertEquals(ExitCode.InvalidArguments.getValue(), run());
        assertTrue(output.contains("Usage: java -jar smartsdk-installer.jar <command>"));
    }

    @Test
    void certgenEncodesCertificatesAndNamesAFileThatIsNone() throws Exception {
        Files.copy(Path.of("src/test/resources/trust.pem"), dir.resolve("trust.pem"));
        assertEquals(ExitCode.Success.getValue(), run("certgen", "trust.pem"));
        assertTrue(output.contains("<certificate>MII"));

        Files.writeString(dir.resolve("notes.txt"), "not a certificate");
        // The valid trust.pem comes first, yet the run fails and prints no certificate element at
        // all.
        assertEquals(ExitCode.InvalidArguments.getValue(), run("certgen", "trust.pem", "notes.txt"));
        assertTrue(output.contains("notes.txt"));
        assertFalse(output.contains("<certificate>"));
    }

    @Test
    void installServletOnceThenLeavesItInstalled() throws Exception {
        writePackage(dir.resolve("RxspServlet.zip"), "rxsp-servlet");
        // Because the printer is shared, the reboot count is compared with the value read before
        // this run and not with zero.
        int reboots = printer.reboots;
        assertEquals(ExitCode.Success.getValue(), run("install-servlet", host, CREDS));
        assertTrue(printer.apps.containsKey("rxsp-servlet"));
        assertEquals(reboots + 1, printer.reboots);

        // The second run finds the servlet installed and still succeeds, with no further reboot.
        assertEquals(ExitCode.Success.getValue(), run("install-servlet", host, CREDS));
        assertEquals(reboots + 1, printer.reboots);
    }

    @Test
    void installAppsConfiguresAndInstallsThePackage() throws Exception {
        writePackage(dir.resolve("MpsAuthenticator-CC.zip"), "cc-app");
        Files.copy(Path.of("src/test/resources/trust.pem"), dir.resolve("trust.pem"));
        assertEquals(ExitCode.Success.getValue(), run("install-apps", host, CREDS, "CommonClient", "dev-1",
            "https://site.example:4321/", "https://print.example/app/", "Card", "ghost-user", "trust.pem"));
        assertEquals("mode=install&workflow=Card&apps=", printer.settings);
        // The placeholders are filled in DALP order: device id, site URL, pull-print URL,
        // workflow, the printer's text zoom of 120, then the certificate. The message argument
        // shows the whole DALP on failure.
        assertTrue(printer.apps.get("cc-app").startsWith("<dalp><product id=\"cc-app\">dev-1 https://site.example:4321/"
            + " https://print.example/app/ Card 120 <certificate>MII"), printer.apps.get("cc-app"));
        // The two spaces after the certificate hold the empty JWT secret of a card workflow,
        // followed by the login.
        assertTrue(printer.apps.get("cc-app").endsWith("</certificate>  ghost-user</product></dalp>"));
    }

    @Test
    void installAppsFailsWhenNoServletAnswers() throws Exception {
        int freePort;
        // Binding port 0 and then closing the socket yields a port where nothing listens, so every
        // status request fails to connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            freePort = socket.getLocalPort();
        }
        assertEquals(ExitCode.InstallAppFailed.getValue(), run("install-apps", "localhost:" + freePort, CREDS,
            "CommonClient", "dev-1", "https://site/", "https://print/", "Card", "ghost-user"));
    }

    @Test
    void uninstallRevertsSettingsAndRemovesTheApp() throws Exception {
        writePackage(dir.resolve("MpsAuthenticator-CC.zip"), "cc-old");
        // The app is seeded straight into the shared map, so the uninstall has something to
        // remove.
        printer.apps.put("cc-old", "");
        // A wrong remote-install password makes the printer answer 401 on /rxinst/ requests, which
        // the program reports as InvalidCredentials.
        assertEquals(ExitCode.InvalidCredentials.getValue(),
            run("uninstall", host, b64("admin") + ":" + b64("secret") + ":" + b64("wrong"), "CommonClient"));

        assertEquals(ExitCode.Success.getValue(), run("uninstall", host, CREDS, "CommonClient"));
        // Revert mode sends an empty workflow. The settings still list cc-old, because they are
        // sent before the app is removed.
        assertTrue(printer.settings.startsWith("mode=revert&workflow=&apps="));
        assertTrue(printer.settings.contains("cc-old"));
        assertFalse(printer.apps.containsKey("cc-old"));
    }
}
