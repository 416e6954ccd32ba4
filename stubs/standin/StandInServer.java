// Stand-in for the app's server (and its two image hosts), for tests and local runs only.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Answers the app's XML commands over HTTPS on 127.0.0.1:443 and serves the question and road
 * sign images over HTTP on 127.0.0.1:80. The host names reach 127.0.0.1 through stubs/hosts.
 */
public final class StandInServer {

    private static HttpsServer api;
    private static HttpServer images;
    private static ExecutorService pool;

    private StandInServer() {
    }

    /** Loads the data and starts both servers; does nothing while they already run. */
    public static synchronized void start() throws Exception {
        if (api != null) {
            return;
        }
        File data = new File(System.getProperty("standin.data", "stubs/data"));
        final Api commands = new Api(data);
        final File imageDir = new File(data, "images");
        pool = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "standin");
            thread.setDaemon(true);
            return thread;
        });

        api = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        api.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        api.createContext("/", exchange -> answerCommand(exchange, commands));
        api.setExecutor(pool);
        api.start();

        images = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        images.createContext("/", exchange -> answerImage(exchange, imageDir));
        images.setExecutor(pool);
        images.start();
        log("started, data " + data.getAbsolutePath());
    }

    /** Stops both servers; the next start begins again from the data files. */
    public static synchronized void stop() {
        if (api != null) {
            api.stop(0);
            images.stop(0);
            pool.shutdownNow();
            api = null;
            images = null;
            pool = null;
            log("stopped");
        }
    }

    public static void main(String[] args) throws Exception {
        start();
        Thread.currentThread().join();
    }

    /** Writes the line to standard output and appends it to the log file. */
    static synchronized void log(String line) {
        System.out.println("[standin] " + line);
        File file = new File(System.getProperty("standin.log", "target/standin/standin.log"));
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8)) {
            writer.write(line + "\n");
        } catch (IOException e) {
            System.out.println("[standin] log file: " + e);
        }
    }

    private static void answerCommand(HttpExchange exchange, Api commands) throws IOException {
        int status = 200;
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            String reply = commands.handle(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in),
                    cookie(exchange.getRequestHeaders().getFirst("Cookie"), "PHPSESSID"));
            body = reply.getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            log("error " + e);
            status = 500;
            body = new byte[0];
        }
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        send(exchange, status, body);
    }

    /** Both image hosts share this server: question images and road sign images by file name. */
    private static void answerImage(HttpExchange exchange, File imageDir) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        File file = new File(imageDir, name);
        boolean known = path.startsWith("/pdd_ru/data/") || path.startsWith("/pdd_ru/images/road-sign/");
        if (known && !name.isEmpty() && file.isFile()) {
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            send(exchange, 200, Files.readAllBytes(file.toPath()));
        } else {
            send(exchange, 404, new byte[0]);
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String cookie(String header, String name) {
        if (header != null) {
            for (String part : header.split(";")) {
                String[] pair = part.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals(name)) {
                    return pair[1];
                }
            }
        }
        return null;
    }

    /** Uses the PKCS12 key store, and creates it with keytool only when it is missing. */
    private static SSLContext sslContext() throws Exception {
        File file = new File(System.getProperty("standin.keystore", "target/standin/keystore.p12"));
        String password = System.getProperty("standin.password", "changeit");
        if (!file.exists()) {
            file.getAbsoluteFile().getParentFile().mkdirs();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                    "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048",
                    "-dname", "CN=www.api-one.example",
                    "-ext", "SAN=dns:www.api-one.example,dns:www.api-two.example,dns:localhost",
                    "-validity", "36500", "-storetype", "PKCS12", "-keystore", file.getAbsolutePath(),
                    "-storepass", password, "-keypass", password).inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed for " + file);
            }
            log("created key store " + file.getAbsolutePath());
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            store.load(in, password.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }
}
