// Stand-in for the app's release and live-bundle backend (a PostgREST-style REST API over HTTPS),
// which can't be had here. It listens on the address that src/main/assets/config.json names and
// wants that file's key. GET /rest/v1/<table>?... answers with the rows of <table>.json in its data
// folder, applying what the app sends (col=eq.value, col=lte.number, order=col.desc, limit=n);
// /moved/<path> redirects to /<path>; other paths are that folder's files. Its TLS key is the
// PKCS12 store that the build makes with keytool and that javax.net.ssl.trustStore names.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Backend {
    public final Map<String, JSONArray> tables = new ConcurrentHashMap<>();
    /** The paths asked for, in order. */
    public final List<String> served = new CopyOnWriteArrayList<>();
    public volatile String key;
    private final Path data;
    private final HttpsServer server;

    public Backend(Path data) throws Exception {
        this.data = data.toAbsolutePath().normalize();
        JSONObject config = new JSONObject(Files.readString(Path.of("src/main/assets/config.json")));
        key = config.getString("key");
        try (DirectoryStream<Path> files = Files.newDirectoryStream(this.data, "*.json")) {
            for (Path file : files) tables.put(file.getFileName().toString().replace(".json", ""), new JSONArray(Files.readString(file)));
        }
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of(System.getProperty("javax.net.ssl.trustStore")))) { store.load(in, password); }
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
        keys.init(store, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("localhost", URI.create(config.getString("url")).getPort()), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::answer);
        server.start();
    }

    public void stop() { server.stop(0); }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        served.add(path);
        byte[] body = new byte[0];
        int status = 200;
        try {
            if (path.startsWith("/moved/")) {
                exchange.getResponseHeaders().set("Location", path.substring("/moved".length()));
                status = 302;
            } else if (path.startsWith("/rest/v1/")) {
                JSONArray table = tables.get(path.substring("/rest/v1/".length()));
                if (!key.equals(exchange.getRequestHeaders().getFirst("apikey"))) status = 401;
                else if (table == null) status = 404;
                else body = rows(table, exchange.getRequestURI().getRawQuery()).toString().getBytes(StandardCharsets.UTF_8);
            } else {
                Path file = data.resolve(path.substring(1)).normalize();
                if (file.startsWith(data) && Files.isRegularFile(file)) body = Files.readAllBytes(file);
                else status = 404;
            }
        } catch (Exception e) {
            status = 400;
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    }

    private static JSONArray rows(JSONArray table, String query) throws Exception {
        List<JSONObject> rows = new ArrayList<>();
        for (int i = 0; i < table.length(); i++) rows.add(table.getJSONObject(i));
        int limit = rows.size();
        for (String part : query == null ? new String[0] : query.split("&")) {
            String[] pair = part.split("=", 2);
            String column = pair[0], value = URLDecoder.decode(pair[1], StandardCharsets.UTF_8);
            if (column.equals("limit")) limit = Integer.parseInt(value);
            else if (column.equals("order")) {
                String[] order = value.split("\\.");
                // Rows sort only by number here: optDouble gives NaN for text, and Double.compare
                // puts NaN after every number, whereas PostgREST orders a text column by its text.
                Comparator<JSONObject> by = Comparator.comparingDouble(row -> row.optDouble(order[0]));
                rows.sort(order.length > 1 && order[1].equals("desc") ? by.reversed() : by);
            } else if (value.startsWith("eq.")) rows.removeIf(row -> !String.valueOf(row.opt(column)).equals(value.substring(3)));
            else if (value.startsWith("lte.")) rows.removeIf(row -> !(row.optDouble(column) <= Double.parseDouble(value.substring(4))));
            else throw new Exception("operator");
        }
        JSONArray out = new JSONArray();
        for (JSONObject row : rows.subList(0, Math.min(limit, rows.size()))) out.put(row);
        return out;
    }
}
