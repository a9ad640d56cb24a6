// Stand-in for the device maker's remote-install library (no registry serves it): the connection to one
// printer, over HTTPS to https://HOST/rxinst/..., HOST possibly carrying a port. Printers carry
// self-signed certificates, so any certificate the printer presents is accepted.
package ricoh.rxop.rxinst;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import ricoh.rxop.rxcommon.RxopException;
import ricoh.rxop.rxcommon.StatusCode;

public class RicohJavaDevice {
    private final String _host;
    private final String _authorization;
    private final String _remoteInstallPassword;

    public RicohJavaDevice(String host, String username, String password, String remoteInstallPassword) {
        _host = host;
        _authorization = "Basic " + Base64.getEncoder()
            .encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
        _remoteInstallPassword = remoteInstallPassword;
    }

    public RicohJavaDeviceApp[] getInstalledApps() throws RxopException {
        return Arrays.stream(send("apps", "", null).split("\n")).filter(id -> !id.isEmpty())
            .map(RicohJavaDeviceApp::new).toArray(RicohJavaDeviceApp[]::new);
    }

    public void install(AppZipFile app, boolean overwrite) throws RxopException {
        send("install", "overwrite=" + overwrite, read(app));
    }

    public void update(AppZipFile app, boolean overwrite) throws RxopException {
        send("update", "overwrite=" + overwrite, read(app));
    }

    public void uninstall(String productId) throws RxopException {
        send("uninstall", "id=" + URLEncoder.encode(productId, StandardCharsets.UTF_8), new byte[0]);
    }

    public void reboot() throws RxopException {
        send("reboot", "", new byte[0]);
    }

    public void setAllowDeviceLock(boolean allow) throws RxopException {
        send("devicelock", "allow=" + allow, new byte[0]);
    }

    public Integer getTextZoom() throws RxopException {
        return Integer.valueOf(send("textzoom", "", null).trim());
    }

    private static byte[] read(AppZipFile app) throws RxopException {
        try {
            return Files.readAllBytes(app.getFile().toPath());
        } catch (IOException ex) {
            throw new RxopException(StatusCode.OPERATION_FAILED, "cannot read " + app.getFile());
        }
    }

    /** GET when body is null, else POST; answers the printer's reply text. */
    private String send(String operation, String query, byte[] body) throws RxopException {
        HttpsURLConnection connection;
        int status;
        try {
            connection = (HttpsURLConnection) new URL("https://" + _host + "/rxinst/" + operation + "?" + query).openConnection();
            connection.setSSLSocketFactory(trustAnyPrinter());
            connection.setRequestProperty("Authorization", _authorization);
            connection.setRequestProperty("X-Remote-Install-Password", _remoteInstallPassword);
            if (body != null) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            status = connection.getResponseCode();
        } catch (IOException | GeneralSecurityException ex) {
            throw new RxopException(StatusCode.CONNECTION_EXCEPTION, "cannot reach " + _host + ": " + ex);
        }
        try (InputStream in = status == 200 ? connection.getInputStream() : connection.getErrorStream()) {
            String reply = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            if (status == 401) {
                throw new RxopException(StatusCode.AUTHENTICATION_EXCEPTION, reply);
            } else if (status != 200) {
                throw new RxopException(StatusCode.OPERATION_FAILED, operation + ": " + reply);
            }
            return reply;
        } catch (IOException ex) {
            throw new RxopException(StatusCode.CONNECTION_EXCEPTION, "no reply from " + _host + ": " + ex);
        }
    }

    private static SSLSocketFactory trustAnyPrinter() throws GeneralSecurityException {
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[] { new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) { }
            public void checkServerTrusted(X509Certificate[] chain, String authType) { }
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        } }, null);
        return context.getSocketFactory();
    }
}
