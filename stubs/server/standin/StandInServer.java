package standin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the browser's web services (update.example, stats.example, report-server.example
 * ... and every other host the code names): one HTTP server on this machine's port 80, and the
 * same answers over HTTPS on port 443 for the services the code reaches over HTTPS. The JVM
 * finds it because stubs/hosts, given as -Djdk.net.hosts.file, maps those names to 127.0.0.1.
 * The HTTPS side shows the self-signed certificate in stubs/server/standin.p12 (made with
 * keytool for those hosts' names); the tests' JVM trusts it through -Djavax.net.ssl.trustStore.
 * Tests and the start runner call {@link #start()} (once per JVM is enough; later calls return at
 * once).
 *
 * <p>Answers come from data files: a request for http://HOST/PATH is answered from
 * stubs/data/HOST/PATH (the query string is not part of the name; a PATH that is a directory, or
 * ends in "/", is answered from the file "index" in it).
 * <ul>
 * <li>GET and HEAD: 200 with the file, or 404 when there is none.</li>
 * <li>POST and PUT: the answer is 200 with the data file when there is one, else 200 with an empty
 * body.</li>
 * <li>Every request, body included, is kept (see {@link #received}).</li>
 * </ul>
 * To give a service an answer, add its file: e.g. stubs/data/update.example/adblock/getAll for
 * http://update.example/adblock/getAll?ver=1. The content type follows the file's extension
 * (.json, .html, .js, .txt, .xml, .png, .jpg, .gif, .zip), else application/octet-stream. Keep
 * the files small. The data folder can be moved with -Dstandin.data=DIR.
 *
 * <p>Only one process can hold ports 80 and 443: when another one holds them (another test run on
 * this machine), start waits for them for up to two minutes.
 */
public final class StandInServer {

    /** One request as the server received it. */
    public static final class Request {
        public final String method;
        public final String host;
        public final String path;
        /** The raw query string, or null. */
        public final String query;
        public final Headers headers;
        public final byte[] body;
        /** True when it came over HTTPS (port 443). */
        public final boolean secure;

        Request(String method, String host, String path, String query, Headers headers, byte[] body,
                boolean secure) {
            this.secure = secure;
            this.method = method;
            this.host = host;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.body = body;
        }

        public String bodyText() {
            return new String(body, java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    private static HttpServer server;
    private static final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());

    private StandInServer() {
    }

    /** Starts the server on ports 80 and 443 unless this JVM runs it already. */
    public static synchronized void start() {
        if (server != null) {
            return;
        }
        long giveUp = System.currentTimeMillis() + 120000L;
        while (true) {
            HttpServer s = null;
            try {
                Executor executor = java.util.concurrent.Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "stand-in-server");
                    t.setDaemon(true);
                    return t;
                });
                // the address stubs/hosts gives localhost (127.0.0.1), where it sends every host the code names
                s = HttpServer.create(new InetSocketAddress(java.net.InetAddress.getByName("localhost"), 80), 0);
                s.createContext("/", new Handler());
                s.setExecutor(executor);
                HttpsServer secure = HttpsServer.create(
                        new InetSocketAddress(java.net.InetAddress.getByName("localhost"), 443), 0);
                secure.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
                secure.createContext("/", new Handler());
                secure.setExecutor(executor);
                s.start();
                secure.start();
                server = s;
                return;
            } catch (BindException e) {
                if (s != null) {
                    s.stop(0);
                }
                if (System.currentTimeMillis() > giveUp) {
                    throw new IllegalStateException("port 80 or 443 stays taken by another process", e);
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    throw new IllegalStateException(ie);
                }
            } catch (IOException e) {
                throw new IllegalStateException("cannot start the stand-in server", e);
            }
        }
    }

    /** The key and certificate of stubs/server/standin.p12 (password "standin"). */
    private static SSLContext sslContext() throws IOException {
        try (FileInputStream in = new FileInputStream("stubs/server/standin.p12")) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, "standin".toCharArray());
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(keys, "standin".toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(factory.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /** Every request received so far for this host and path, oldest first. */
    public static List<Request> received(String host, String path) {
        List<Request> out = new ArrayList<Request>();
        synchronized (requests) {
            for (Request r : requests) {
                if (r.host.equals(host) && r.path.equals(path)) {
                    out.add(r);
                }
            }
        }
        return out;
    }

    /** Forgets the requests received so far. */
    public static void clearReceived() {
        requests.clear();
    }

    static File dataFile(String host, String path) {
        File root = new File(System.getProperty("standin.data", "stubs/data"));
        if (host.isEmpty() || host.contains("..") || path.contains("..")) {
            return null;
        }
        File f = new File(new File(root, host), path.startsWith("/") ? path.substring(1) : path);
        if (f.isDirectory() || path.endsWith("/")) {
            f = new File(f, "index");
        }
        return f.isFile() ? f : null;
    }

    /**
     * A POST to a folder of data files is answered from the file whose name the body holds in
     * quotes: the update server (update-server.example/get) is asked once per module, and the
     * module's name ("module":"keyword_sensitive") picks its answer.
     */
    static File fileNamedInBody(String host, String path, byte[] body) {
        if (host.isEmpty() || host.contains("..") || path.contains("..")) {
            return null;
        }
        File dir = new File(new File(new File(System.getProperty("standin.data", "stubs/data")), host),
                path.startsWith("/") ? path.substring(1) : path);
        String text = new String(body, java.nio.charset.StandardCharsets.UTF_8);
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isFile() && text.contains("\"" + f.getName() + "\"")) {
                    return f;
                }
            }
        }
        return null;
    }

    private static String contentType(File f) {
        String name = f.getName().toLowerCase(Locale.ROOT);
        if (name.endsWith(".json")) {
            return "application/json; charset=utf-8";
        } else if (name.endsWith(".html") || name.endsWith(".htm")) {
            return "text/html; charset=utf-8";
        } else if (name.endsWith(".js")) {
            return "application/javascript; charset=utf-8";
        } else if (name.endsWith(".txt")) {
            return "text/plain; charset=utf-8";
        } else if (name.endsWith(".xml")) {
            return "text/xml; charset=utf-8";
        } else if (name.endsWith(".png")) {
            return "image/png";
        } else if (name.endsWith(".jpg") || name.endsWith(".jpeg")) {
            return "image/jpeg";
        } else if (name.endsWith(".gif")) {
            return "image/gif";
        } else if (name.endsWith(".zip")) {
            return "application/zip";
        }
        return "application/octet-stream";
    }

    private static final class Handler implements HttpHandler {
        @Override
        public void handle(HttpExchange ex) throws IOException {
            try {
                String host = ex.getRequestHeaders().getFirst("Host");
                host = host == null ? "" : host.toLowerCase(Locale.ROOT);
                int colon = host.indexOf(':');
                if (colon >= 0) {
                    host = host.substring(0, colon);
                }
                String method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
                String path = ex.getRequestURI().getRawPath();
                String query = ex.getRequestURI().getRawQuery();
                byte[] body = readAll(ex.getRequestBody());
                File file = dataFile(host, path);
                boolean send = "POST".equals(method) || "PUT".equals(method);
                if (file == null && send) {
                    file = fileNamedInBody(host, path, body);
                }
                requests.add(new Request(method, host, path, query, ex.getRequestHeaders(), body,
                        ex instanceof HttpsExchange));
                if (file == null) {
                    if (send) {
                        ex.sendResponseHeaders(200, -1);
                    } else {
                        ex.sendResponseHeaders(404, -1);
                    }
                    return;
                }
                byte[] data = Files.readAllBytes(file.toPath());
                ex.getResponseHeaders().set("Content-Type", contentType(file));
                if ("HEAD".equals(method)) {
                    ex.getResponseHeaders().set("Content-Length", Integer.toString(data.length));
                    ex.sendResponseHeaders(200, -1);
                    return;
                }
                ex.sendResponseHeaders(200, data.length == 0 ? -1 : data.length);
                if (data.length > 0) {
                    OutputStream out = ex.getResponseBody();
                    out.write(data);
                    out.close();
                }
            } finally {
                ex.close();
            }
        }

        private static byte[] readAll(InputStream in) throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                bytes.write(buf, 0, n);
            }
            return bytes.toByteArray();
        }
    }
}
