/*
 * Stands in for the Google Drive v2 server at www.googleapis.com, which SynchronizeManagementService reaches through
 * google-api-services-drive v2 (client 1.15.0-rc). It keeps files in memory and serves what that client sends: files
 * list, files get, files insert and update with resumable media upload, and the download of a file's content through
 * the downloadUrl it hands out. Every call needs a bearer token (the GoogleAuthUtil stand-in gives them out).
 * The run points www.googleapis.com at this machine (stubs/hosts, jdk.net.hosts.file) and trusts its certificate
 * (stubs/drive.p12, password changeit, as javax.net.ssl.trustStore). HTTPS on 127.0.0.2 port 443, which needs root.
 */
package ru.symedor.radiocent.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Every call is served from the static maps under one class-wide lock, so files last only as long
 * as the JVM and clear() drops them. The server does less than the real Drive v2 service in three
 * places: the token check, the file list and the resumable upload.
 */
public class DriveServer implements HttpHandler {

    /** www.googleapis.com in stubs/hosts; 127.0.0.1:443 is left to other stand-ins. */
    private static final String ADDRESS = "127.0.0.2";
    private static final String KEY_STORE = "stubs/drive.p12";
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final String FILES = "/drive/v2/files";
    private static final String UPLOAD = "/upload/drive/v2/files";

    private static final Map<String, DriveFile> files = new LinkedHashMap<String, DriveFile>();
    private static final Map<String, DriveFile> uploads = new HashMap<String, DriveFile>();
    private static int lastId;
    private static HttpsServer server;

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Drive stand-in serving https://www.googleapis.com on " + ADDRESS + ":443");
    }

    /** Starts the server once; later calls find it running. */
    public static synchronized void start() throws Exception {
        if (server != null)
            return;
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        InputStream in = new FileInputStream(KEY_STORE);
        try {
            keyStore.load(in, PASSWORD);
        } finally {
            in.close();
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(ADDRESS), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", new DriveServer());
        server.start();
    }

    /** Content of the file with this title, or null when there is none. */
    public static synchronized String getContent(String title) {
        for (DriveFile file : files.values()) {
            if (title.equals(file.title))
                return new String(file.content, StandardCharsets.UTF_8);
        }
        return null;
    }

    /** Stores a file as an upload would. */
    public static synchronized void putFile(String title, String content) {
        DriveFile file = new DriveFile(String.valueOf(++lastId));
        file.title = title;
        file.mimeType = "text/plain";
        file.content = content.getBytes(StandardCharsets.UTF_8);
        files.put(file.id, file);
    }

    public static synchronized void clear() {
        files.clear();
        uploads.clear();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            // Any value after "Bearer " passes unchecked, while the real service rejects an
            // invalid or expired token with 401.
            if (auth == null || !auth.startsWith("Bearer ")) {
                sendError(exchange, 401, "Login Required");
                return;
            }
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            synchronized (DriveServer.class) {
                if (path.startsWith(UPLOAD)) {
                    upload(exchange, method, path, query.get("upload_id"));
                } else if (method.equals("GET") && path.equals(FILES)) {
                    // Every stored file goes into one reply, and q, maxResults and pageToken are
                    // ignored, while the real files list filters by q and pages its results
                    // through nextPageToken.
                    JsonArray items = new JsonArray();
                    for (DriveFile file : files.values())
                        items.add(toJson(file, exchange));
                    JsonObject list = new JsonObject();
                    list.addProperty("kind", "drive#fileList");
                    list.add("items", items);
                    send(exchange, 200, "application/json", list.toString().getBytes(StandardCharsets.UTF_8));
                } else if (method.equals("GET") && path.startsWith(FILES + "/")) {
                    DriveFile file = files.get(path.substring(FILES.length() + 1));
                    if (file == null)
                        sendError(exchange, 404, "File not found: " + path.substring(FILES.length() + 1));
                    else if ("media".equals(query.get("alt")))
                        send(exchange, 200, file.mimeType, file.content);
                    else
                        send(exchange, 200, "application/json",
                                toJson(file, exchange).toString().getBytes(StandardCharsets.UTF_8));
                } else {
                    sendError(exchange, 404, "Not Found");
                }
            }
        } finally {
            exchange.close();
        }
    }

    /*
     * Resumable upload: the first request (POST for an insert, PUT .../{id} for an update) carries the metadata and
     * gets a Location with an upload_id; the PUT to that Location carries the whole content and gets the file back.
     */
    private void upload(HttpExchange exchange, String method, String path, String uploadId) throws IOException {
        byte[] body = readBody(exchange);
        if (uploadId == null) {
            DriveFile file;
            if (method.equals("POST") && path.equals(UPLOAD)) {
                file = new DriveFile(String.valueOf(++lastId));
                file.mimeType = "application/octet-stream";
            } else {
                file = files.get(path.substring(UPLOAD.length() + 1));
                if (file == null) {
                    sendError(exchange, 404, "File not found: " + path.substring(UPLOAD.length() + 1));
                    return;
                }
            }
            if (body.length > 0) {
                JsonObject meta = new JsonParser().parse(
                        new InputStreamReader(new ByteArrayInputStream(body), StandardCharsets.UTF_8))
                        .getAsJsonObject();
                if (meta.has("title"))
                    file.title = meta.get("title").getAsString();
                if (meta.has("mimeType"))
                    file.mimeType = meta.get("mimeType").getAsString();
            }
            uploads.put(file.id, file);
            exchange.getResponseHeaders().set("Location", "https://" + exchange.getRequestHeaders().getFirst("Host")
                    + path + "?uploadType=resumable&upload_id=" + file.id);
            send(exchange, 200, null, new byte[0]);
        } else {
            DriveFile file = uploads.remove(uploadId);
            if (file == null) {
                sendError(exchange, 404, "Upload not found: " + uploadId);
                return;
            }
            // The body of this single PUT becomes the whole content, and Content-Range is not
            // read, while the real resumable upload also accepts the content in chunks and answers
            // 308 Resume Incomplete until the last byte arrives.
            file.content = body;
            files.put(file.id, file);
            send(exchange, 200, "application/json", toJson(file, exchange).toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private static JsonObject toJson(DriveFile file, HttpExchange exchange) {
        JsonObject json = new JsonObject();
        json.addProperty("kind", "drive#file");
        json.addProperty("id", file.id);
        json.addProperty("title", file.title);
        json.addProperty("mimeType", file.mimeType);
        json.addProperty("fileSize", String.valueOf(file.content.length));
        json.addProperty("downloadUrl", "https://" + exchange.getRequestHeaders().getFirst("Host") + FILES + "/"
                + file.id + "?alt=media");
        return json;
    }

    private static byte[] readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding")))
            in = new GZIPInputStream(in);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0)
            out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static Map<String, String> parseQuery(String query) throws IOException {
        Map<String, String> result = new HashMap<String, String>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    result.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return result;
    }

    private static void sendError(HttpExchange exchange, int code, String message) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        JsonObject json = new JsonObject();
        json.add("error", error);
        send(exchange, code, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        if (type != null)
            exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static class DriveFile {
        final String id;
        String title;
        String mimeType;
        byte[] content = new byte[0];

        DriveFile(String id) {
            this.id = id;
        }
    }
}
