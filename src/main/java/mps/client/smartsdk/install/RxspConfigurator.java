package mps.client.smartsdk.install;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.stream.Collectors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.codec.binary.Base64;

import ricoh.rxop.rxcommon.RxopException;
import ricoh.rxop.rxcommon.StatusCode;
import ricoh.rxop.rxinst.RicohJavaDeviceApp;

/**
 * Talks HTTPS to the RXSP settings servlet on the device, at https://HOST/rxsp/..., with the
 * administrator credentials.
 */
public class RxspConfigurator {
    /**
     * Three attempts with a pause of five seconds between them: at most two pauses, so about ten
     * seconds of waiting plus connection time before giving up.
     */
    private static final int AWAKE_ATTEMPTS = 3;
    private static final int AWAKE_RETRY_DELAY_MS = 5000;

    private final String _host;
    private final String _authorization;
    private final SSLSocketFactory _socketFactory;

    /**
     * The servlet is reached over HTTPS directly; the device is not needed for that.
     */
    public RxspConfigurator(DeviceManager device, String host, String username, String password,
            X509TrustManager trustManager) throws GeneralSecurityException {
        _host = host;
        _authorization = "Basic " + Base64.encodeBase64String((username + ":" + password).getBytes(StandardCharsets.UTF_8));
        SSLContext context = SSLContext.getInstance("TLS");
        // The key managers and the random source are left to their defaults; only the trust
        // decision comes from the given manager.
        context.init(null, new TrustManager[] { trustManager }, null);
        _socketFactory = context.getSocketFactory();
    }

    /**
     * True as soon as the servlet answers its status request, whatever the answer; false when it
     * has not answered after every attempt.
     */
    public boolean ensureRxspIsAwake() {
        for (int attempt = 1; attempt <= AWAKE_ATTEMPTS; attempt++) {
            try {
                // Any status counts, even 401 or 500. Only an IOException, such as a refused
                // connection or a TLS failure, means no answer.
                open("status").getResponseCode();
                return true;
            } catch (IOException ex) {
                System.err.println("RXSP servlet did not answer (attempt " + attempt + "): " + ex);
            }
            // There is no sleep after the last attempt, so the failure is reported at once.
            if (attempt < AWAKE_ATTEMPTS) {
                try {
                    Thread.sleep(AWAKE_RETRY_DELAY_MS);
                } catch (InterruptedException ex) {
                    // An interrupt during a pause ends the polling and leads to the false result.
                    break;
                }
            }
        }
        System.err.println("RXSP servlet on " + _host + " is not awake.");
        return false;
    }

    /**
     * Sends the SP settings to apply (install) or revert, with the workflow and the product IDs of
     * installedApps.
     */
    public void updateSPConfiguration(boolean isInstall, String workflow, RicohJavaDeviceApp[] installedApps)
            throws IOException, RxopException {
        // Example: apps a and b give "a,b", which the form encodes as a%2Cb. An empty array gives
        // an empty string, as JobsTest's apps= expects.
        String apps = Arrays.stream(installedApps).map(RicohJavaDeviceApp::getProductID).collect(Collectors.joining(","));
        // The form is built by hand, and only the values are URL-encoded. A null workflow is sent
        // as empty, so installing with workflow Card and no apps gives
        // mode=install&workflow=Card&apps=.
        String form = "mode=" + (isInstall ? "install" : "revert")
            + "&workflow=" + URLEncoder.encode(workflow == null ? "" : workflow, StandardCharsets.UTF_8)
            + "&apps=" + URLEncoder.encode(apps, StandardCharsets.UTF_8);
        HttpsURLConnection connection = open("settings");
        // Requesting output turns the connection's default GET into a POST once the body is
        // written.
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        // getResponseCode completes the exchange. Every status but 200 counts as a failure.
        int status = connection.getResponseCode();
        if (status == 401) {
            // 401 becomes an RxopException with AUTHENTICATION_EXCEPTION; every other failing
            // status becomes an IOException.
            throw new RxopException(StatusCode.AUTHENTICATION_EXCEPTION, "RXSP servlet refused the device credentials");
        } else if (status != 200) {
            throw new IOException("RXSP servlet refused the SP settings: HTTP " + status);
        }
        System.out.println("SP settings " + (isInstall ? "applied" : "reverted") + ".");
    }

    private HttpsURLConnection open(String request) throws IOException {
        // A fresh connection is opened for each call. The host may carry a port, as JobsTest's
        // localhost:PORT does.
        HttpsURLConnection connection = (HttpsURLConnection) new URL("https://" + _host + "/rxsp/" + request).openConnection();
        connection.setSSLSocketFactory(_socketFactory);
        connection.setRequestProperty("Authorization", _authorization);
        return connection;
    }
}
