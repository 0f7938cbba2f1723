/*
 * Stand-in for the hosts the app calls, all on this machine's port 443 over TLS (target/tls.p12,
 * made by stubs/tls): the sign-in service (Account), the FireID server (Vendor), and the catalog
 * host apps.example with APK files under vendor.example, both served from the files in
 * stubs/apps. stubs/hosts points the host names here.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

/**
 * Serves every host from one loopback HTTPS server on port 443. start builds it from the PKCS12
 * file only on its first call, and handle answers each exchange. A Status becomes its code, and
 * any other failure becomes 400, both with an empty JSON body.
 */
public final class Servers {
    static HttpsServer server;

    /** An HTTP status other than 200, with an empty JSON body. */
    static final class Status extends Exception {
        final int code;
        Status(int code) { super("" + code); this.code = code; }
    }

    public static synchronized void start() throws Exception {
        if (server != null) return;
        char[] password = "fireid".toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/tls.p12")) { store.load(in, password); }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", Servers::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    static void handle(HttpExchange x) {
        String host = String.valueOf(x.getRequestHeaders().getFirst("Host")), path = x.getRequestURI().getPath();
        int status = 200; byte[] out;
        try {
            if (x.getRequestMethod().equals("GET")) {
                if (!path.matches("/[a-zA-Z0-9_-][a-zA-Z0-9_.-]*")) throw new Status(404);
                out = Files.readAllBytes(Paths.get("stubs/apps" + path));
            } else {
                JSONObject q = new JSONObject(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                // Any POST not addressed to api.account.example goes to Vendor, the catalog host
                // included.
                out = (host.startsWith("api.account.example") ? Account.answer(x, q) : Vendor.answer(path, q))
                        .toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Status s) { status = s.code; out = "{}".getBytes(); }
        catch (Exception e) { status = 400; out = "{}".getBytes(); }
        try (OutputStream body = x.getResponseBody()) { x.sendResponseHeaders(status, out.length); body.write(out); }
        catch (Exception ignored) {}
    }

    static String hex(byte[] bytes) {
        StringBuilder b = new StringBuilder(); for (byte d : bytes) b.append(String.format("%02x", d & 255)); return b.toString();
    }
    static String random(int bytes) { byte[] r = new byte[bytes]; new SecureRandom().nextBytes(r); return hex(r); }
    static String sha256(String text) throws Exception {
        return hex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
    }
}
