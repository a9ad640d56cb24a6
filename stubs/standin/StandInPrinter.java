// Stand-in printer (a device is not rebuilt here): an HTTPS server on 127.0.0.1 that answers the
// remote-install library's requests (/rxinst/...) and the settings servlet's (/rxsp/...), keeps its
// installed apps and settings in memory, and prints one line for each request it carries out.
// Start: java -cp target/smartsdk-installer.jar standin.StandInPrinter PORT USER PASSWORD REMOTE-INSTALL-PASSWORD [TEXT-ZOOM]
package standin;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class StandInPrinter {
    private static final Pattern PRODUCT_ID = Pattern.compile("<product\\s+id=\"([^\"]*)\"");
    private static final String STORE_PASSWORD = "standin";

    /** Installed apps: product ID to the DALP received with it. */
    public final Map<String, String> apps = new ConcurrentHashMap<>();
    public volatile String settings = "";
    public volatile int reboots;

    private final String _authorization;
    private final String _remoteInstallPassword;
    private final int _textZoom;
    private HttpsServer _server;

    private StandInPrinter(String username, String password, String remoteInstallPassword, int textZoom) {
        _authorization = "Basic " + Base64.getEncoder()
            .encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
        _remoteInstallPassword = remoteInstallPassword;
        _textZoom = textZoom;
    }

    public static void main(String[] args) throws Exception {
        StandInPrinter printer = start(Integer.parseInt(args[0]), args[1], args[2], args[3],
            args.length > 4 ? Integer.parseInt(args[4]) : 100);
        System.out.println("Stand-in printer listening on https://localhost:" + printer.port() + "/");
    }

    /** Port 0 takes a free port. The key and certificate are made now with the JDK's keytool. */
    public static StandInPrinter start(int port, String username, String password, String remoteInstallPassword,
            int textZoom) throws Exception {
        StandInPrinter printer = new StandInPrinter(username, password, remoteInstallPassword, textZoom);
        File folder = Files.createTempDirectory("standin").toFile();
        File store = new File(folder, "printer.p12");
        folder.deleteOnExit();
        store.deleteOnExit();
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
            "-genkeypair", "-alias", "printer", "-keyalg", "EC", "-dname", "CN=localhost",
            "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-validity", "365", "-storetype", "PKCS12",
            "-keystore", store.getPath(), "-storepass", STORE_PASSWORD).inheritIO().start();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool could not make the printer's certificate");
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keyStore.load(in, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, STORE_PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);

        printer._server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        printer._server.setHttpsConfigurator(new HttpsConfigurator(context));
        printer._server.createContext("/", exchange -> {
            try {
                printer.handle(exchange);
            } finally {
                exchange.close();
            }
        });
        printer._server.start();
        return printer;
    }

    public int port() {
        return _server.getAddress().getPort();
    }

    public void stop() {
        _server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = URLDecoder.decode(String.valueOf(exchange.getRequestURI().getRawQuery()), StandardCharsets.UTF_8);
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (!_authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))
                || (path.startsWith("/rxinst/")
                    && !_remoteInstallPassword.equals(exchange.getRequestHeaders().getFirst("X-Remote-Install-Password")))) {
            reply(exchange, 401, "authentication failed");
            return;
        }
        switch (path) {
        case "/rxsp/status":
            reply(exchange, 200, "awake");
            break;
        case "/rxsp/settings":
            settings = URLDecoder.decode(new String(body, StandardCharsets.UTF_8), StandardCharsets.UTF_8);
            System.out.println("settings received: " + settings);
            reply(exchange, 200, "ok");
            break;
        case "/rxinst/apps":
            reply(exchange, 200, String.join("\n", apps.keySet()));
            break;
        case "/rxinst/textzoom":
            reply(exchange, 200, String.valueOf(_textZoom));
            break;
        case "/rxinst/install":
        case "/rxinst/update": {
            String dalp = dalpOf(body);
            Matcher id = PRODUCT_ID.matcher(dalp);
            if (!id.find()) {
                reply(exchange, 400, "package holds no DALP with a product id");
                return;
            }
            boolean overwrite = query.equals("overwrite=true");
            boolean installed = apps.containsKey(id.group(1));
            if (path.endsWith("install") && installed && !overwrite) {
                reply(exchange, 409, id.group(1) + " is already installed");
            } else if (path.endsWith("update") && !installed) {
                reply(exchange, 404, id.group(1) + " is not installed");
            } else {
                apps.put(id.group(1), dalp);
                System.out.println((path.endsWith("install") ? "installed " : "updated ") + id.group(1)
                    + " (overwrite " + overwrite + "), DALP received:\n" + dalp);
                reply(exchange, 200, "ok");
            }
            break;
        }
        case "/rxinst/uninstall": {
            String id = query.substring("id=".length());
            if (apps.remove(id) == null) {
                reply(exchange, 404, id + " is not installed");
            } else {
                System.out.println("uninstalled " + id);
                reply(exchange, 200, "ok");
            }
            break;
        }
        case "/rxinst/devicelock":
            System.out.println("device lock: " + query);
            reply(exchange, 200, "ok");
            break;
        case "/rxinst/reboot":
            reboots++;
            System.out.println("reboot");
            reply(exchange, 200, "ok");
            break;
        default:
            reply(exchange, 404, "unknown request " + path);
        }
    }

    private static String dalpOf(byte[] zip) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                if (entry.getName().endsWith(".dalp")) {
                    return new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
        }
        return "";
    }

    private static void reply(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
