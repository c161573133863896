/*
 * Stand-in for the app's four servers, which can't be reached from here: gdz-app.example (the
 * newest version), solutions-host.example (the book catalogue and the books' zips, over HTTPS
 * only), pda.nigma.ru (the reaction search) and solutions.example (answered with 404). It listens
 * on 127.0.0.1 at the ports of the JVM settings http.proxyPort and https.proxyPort, so the app, run
 * with -Dhttp.proxyHost=127.0.0.1 -Dhttps.proxyHost=127.0.0.1, reaches it with its own URLs; an
 * HTTPS request's tunnel ends in TLS with the key of the JVM's trust store
 * (javax.net.ssl.trustStore, which the build makes). It answers by the Host header and the path,
 * from a data folder (stubs/data): lastversion.txt, books/<id>/ (an id ending in "t" is a
 * workbook; a plain file there is listed without a zip), titles.properties and reactions.txt with
 * the organic reactions' images in reactions/.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public class StubServer {
    private static final String CATALOGUE_HOST = "solutions-host.example";
    private final File data;
    private HttpServer plain;
    /** Answers only what comes through the tunnels, decrypted. */
    private HttpServer secure;
    private ServerSocket tunnels;

    private StubServer(File data) {
        this.data = data;
    }

    /** Starts the server on 127.0.0.1 at the ports that http.proxyPort and https.proxyPort name, serving from data. */
    public static StubServer start(File data) throws IOException {
        StubServer stub = new StubServer(data);
        stub.plain = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("http.proxyPort")), 0);
        stub.secure = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        for (HttpServer server : new HttpServer[] {stub.plain, stub.secure}) {
            server.createContext("/", stub::handle);
            server.start();
        }
        stub.tunnels = new ServerSocket(Integer.getInteger("https.proxyPort"), 50, InetAddress.getByName("127.0.0.1"));
        daemon(stub::acceptTunnels);
        return stub;
    }

    public void stop() throws IOException {
        plain.stop(0);
        secure.stop(0);
        tunnels.close();
    }

    /**
     * The key of the trust store that the JVM is given, so that the app trusts this server. Made
     * for each tunnel, with the security providers in place then (Robolectric adds its own).
     */
    private static SSLContext tls() throws IOException {
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, password);
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(keys, password);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(factory.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private static void daemon(Runnable work) {
        Thread thread = new Thread(work);
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Each HTTPS request's CONNECT is answered, and then the TLS that the app starts in the tunnel
     * ends here: its bytes pass both ways, decrypted, to and from the secure server.
     */
    private void acceptTunnels() {
        try {
            while (true) {
                Socket app = tunnels.accept();
                daemon(() -> tunnel(app));
            }
        } catch (IOException e) {
            // stop() closed the socket
        }
    }

    private void tunnel(Socket app) {
        try (Socket server = new Socket("127.0.0.1", secure.getAddress().getPort())) {
            InputStream in = app.getInputStream();
            // the CONNECT request's head ends with an empty line
            for (int last = 0; last != 0x0d0a0d0a; ) {
                int c = in.read();
                if (c < 0) return;
                last = last << 8 | c;
            }
            app.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            SSLSocket decrypted = (SSLSocket) tls().getSocketFactory().createSocket(app, null, app.getPort(), true);
            decrypted.setUseClientMode(false);
            daemon(() -> pass(server, decrypted));
            pass(decrypted, server);
        } catch (IOException e) {
            // the app or the server went away
        }
    }

    private static void pass(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.close();
        } catch (IOException e) {
            // the other side closed
        }
    }

    public static void main(String[] args) throws IOException {
        start(new File(args.length > 0 ? args[0] : "stubs/data"));
        System.out.println("stand-in server on 127.0.0.1:" + Integer.getInteger("http.proxyPort")
                + " and " + Integer.getInteger("https.proxyPort"));
    }

    private void handle(HttpExchange exchange) throws IOException {
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        byte[] body = null;
        String type = "text/html; charset=utf-8";
        boolean catalogueHost = host.equals(CATALOGUE_HOST) && exchange.getHttpContext().getServer() == secure;
        if (host.equals("gdz-app.example") && path.equals("/lastversion.php")) {
            body = Files.readAllLines(new File(data, "lastversion.txt").toPath()).get(0).trim().getBytes(StandardCharsets.UTF_8);
            type = "text/plain";
        } else if (catalogueHost && path.equals("/getzipversions/")) {
            body = catalogue().getBytes(StandardCharsets.UTF_8);
            type = "application/json";
        } else if (catalogueHost && path.matches("/zips/\\w+\\.zip")) {
            File book = new File(data, "books/" + path.substring(6, path.length() - 4));
            if (book.isDirectory()) {
                body = zip(book);
                type = "application/zip";
            }
        } else if (host.equals("pda.nigma.ru") && path.equals("/")) {
            body = reactions(query == null ? "" : query.replaceFirst("^(.*&)?s=", "").replaceFirst("&.*", ""))
                    .getBytes(StandardCharsets.UTF_8);
        } else if (host.equals("pda.nigma.ru") && path.matches("/img/[\\w.]+")) {
            File image = new File(data, "reactions/" + path.substring(5));
            if (image.isFile()) {
                body = Files.readAllBytes(image.toPath());
                type = "image/png";
            }
        }
        int status = 200;
        if (body == null) {
            status = 404;
            body = "Not found".getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** {"resebniki":[{"alg11":{...}}…],"tetr":[{"fiz11t":{...}}…]} from the folders under books/. */
    private String catalogue() throws IOException {
        Properties titles = new Properties();
        try (InputStreamReader in = new InputStreamReader(new FileInputStream(new File(data, "titles.properties")), StandardCharsets.UTF_8)) {
            titles.load(in);
        }
        StringBuilder books = new StringBuilder(), workbooks = new StringBuilder();
        String[] ids = new File(data, "books").list();
        Arrays.sort(ids);
        for (String id : ids) {
            boolean workbook = id.endsWith("t");
            String digits = id.replaceAll("\\D", "");
            String subject = id.replaceAll("\\d|t$", "");
            StringBuilder list = workbook ? workbooks : books;
            list.append(list.length() == 0 ? "" : ",").append("{\"").append(id).append("\":{\"title\":\"")
                    .append(titles.getProperty(subject, subject)).append("\",\"klass\":")
                    .append(digits.isEmpty() ? "0" : digits).append(",\"version\":1,\"url\":\"https://")
                    .append(CATALOGUE_HOST).append("/zips/").append(id).append(".zip\"}}");
        }
        return "{\"resebniki\":[" + books + "],\"tetr\":[" + workbooks + "]}";
    }

    /** The book laid out as the app's tabs look for it: <id>/…, or tetr/<id less its "t">/… for a workbook. */
    private static byte[] zip(File book) throws IOException {
        String id = book.getName();
        String prefix = id.endsWith("t") ? "tetr/" + id.substring(0, id.length() - 1) + "/" : id + "/";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            if (prefix.startsWith("tetr/")) zip.putNextEntry(new ZipEntry("tetr/"));
            addFolder(zip, book, prefix);
        }
        return bytes.toByteArray();
    }

    private static void addFolder(ZipOutputStream zip, File folder, String name) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        File[] files = folder.listFiles();
        Arrays.sort(files);
        for (File file : files) {
            if (file.isDirectory()) {
                addFolder(zip, file, name + file.getName() + "/");
            } else {
                zip.putNextEntry(new ZipEntry(name + file.getName()));
                zip.write(Files.readAllBytes(file.toPath()));
            }
        }
    }

    /**
     * A result page with a div.react_box for each reaction of reactions.txt ("left = right|details",
     * or "left = right|details|image" for an organic one) whose left side holds every substance of
     * the query. A gas arrow ↑ is drawn as img.chem_arrow.t2.
     */
    private String reactions(String rawQuery) throws IOException {
        Set<String> wanted = substances(URLDecoder.decode(rawQuery, "UTF-8").split("[+\\s]+"));
        StringBuilder page = new StringBuilder("<html><head><title>Химические реакции</title></head><body>");
        List<String> lines = Files.readAllLines(new File(data, "reactions.txt").toPath(), StandardCharsets.UTF_8);
        for (String line : lines) {
            String[] parts = line.split("\\|");
            if (wanted.isEmpty() || parts.length < 2
                    || !substances(parts[0].split("=")[0].split("\\+")).containsAll(wanted)) continue;
            page.append("<div class=\"react_box\"><p>")
                    .append(escape(parts[0]).replace("↑", "<img class=\"chem_arrow t2\" src=\"/img/arrow.png\">"))
                    .append("</p><p>").append(escape(parts[1])).append("</p>");
            if (parts.length > 2) {
                page.append("<img class=\"orgReactionOrSubstance\" src=\"http://pda.nigma.ru/img/").append(parts[2]).append("\">");
            } else {
                page.append("<a href=\"#\">Показать, как уравнять эту реакцию</a>");
            }
            page.append("</div>");
        }
        return page.append("</body></html>").toString();
    }

    /** The substances of a list of terms, less their coefficients. */
    private static Set<String> substances(String[] terms) {
        Set<String> result = new HashSet<>();
        for (String term : terms) {
            String substance = term.trim().replaceFirst("^\\d+", "");
            if (!substance.isEmpty()) result.add(substance);
        }
        return result;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
