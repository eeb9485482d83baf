// Stand-in for the Google Drive v3 server, which can't be reached from here: a small HTTP server on this machine
// (the JDK's com.sun.net.httpserver) that keeps the files it is given and answers the calls the app makes: files
// create (folder metadata, or a resumable upload of metadata and media), list (evaluating the q, spaces and fields
// sent, in pages of pageSize files, 100 unless sent), get (metadata, or alt=media) and delete (a folder with what it
// holds). As the Robolectric shadow of the Drive client's NetHttpTransport (robolectric.properties) it sends requests
// for Google's API host to that server; the app's code and the Drive client library run as written.
package host;

import static org.robolectric.util.reflector.Reflector.reflector;

import com.google.api.client.http.LowLevelHttpRequest;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

@Implements(NetHttpTransport.class)
public class DriveServer {
    private static final String GOOGLE = "https://www.googleapis.com/";
    private static final JsonFactory JSON = JacksonFactory.getDefaultInstance();
    private static final Pattern CLAUSE = Pattern.compile("(\\w+)\\s*(=|!=|contains)\\s*'([^']*)'|'([^']*)'\\s+in\\s+parents");
    private static final Map<String, File> files = new LinkedHashMap<>();
    private static final Map<String, byte[]> media = new HashMap<>();
    private static final Map<String, File> uploads = new HashMap<>();
    private static final Map<String, String> uploadFields = new HashMap<>();
    private static String root;
    private static int lastId;

    @RealObject private NetHttpTransport transport;

    @ForType(NetHttpTransport.class)
    interface Transport {
        @Direct LowLevelHttpRequest buildRequest(String method, String url);
    }

    @Implementation
    protected LowLevelHttpRequest buildRequest(String method, String url) throws IOException {
        // Only URLs on Google's API host are sent to the local server, keeping their path and
        // query; any other URL reaches the real transport unchanged.
        if (url.startsWith(GOOGLE)) url = start() + url.substring(GOOGLE.length());
        return reflector(Transport.class, transport).buildRequest(method, url);
    }

    private static synchronized String start() throws IOException {
        if (root == null) {
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", DriveServer::handle);
            server.start();
            root = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        }
        return root;
    }

    private static void handle(HttpExchange x) throws IOException {
        try {
            serve(x);
        } catch (Exception e) {
            // Any failure, such as a q this server can't parse, answers 400 with the exception
            // text, where Drive sends a JSON error body.
            send(x, 400, e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private static synchronized void serve(HttpExchange x) throws IOException {
        String auth = x.getRequestHeaders().getFirst("Authorization");
        // Every issued token sees the same files: unlike Drive, the store is not kept per account.
        if (auth == null || !SignInService.issued(auth.replaceFirst("^Bearer ", ""))) {
            send(x, 401, new byte[0]);
            return;
        }
        Map<String, String> params = new HashMap<>();
        String query = x.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(kv[0], kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        String method = x.getRequestMethod(), path = x.getRequestURI().getPath(), fields = params.get("fields");
        InputStream in = x.getRequestBody();
        byte[] body = ("gzip".equals(x.getRequestHeaders().getFirst("Content-Encoding")) ? new GZIPInputStream(in) : in).readAllBytes();
        if (path.equals("/upload/drive/v3/files") && method.equals("POST")) {   // a resumable upload begins
            String upload = Integer.toString(++lastId);
            uploads.put(upload, JSON.fromString(new String(body, StandardCharsets.UTF_8), File.class));
            uploadFields.put(upload, fields);
            x.getResponseHeaders().set("Location", root + "upload/drive/v3/files?uploadType=resumable&upload_id=" + upload);
            send(x, 200, new byte[0]);
        } else if (path.equals("/upload/drive/v3/files") && method.equals("PUT")) {   // its media, in one piece
            String upload = params.get("upload_id");
            sendJson(x, pick(create(uploads.remove(upload), body), uploadFields.remove(upload)));
        } else if (path.equals("/drive/v3/files") && method.equals("POST")) {
            sendJson(x, pick(create(JSON.fromString(new String(body, StandardCharsets.UTF_8), File.class), null), fields));
        } else if (path.equals("/drive/v3/files") && method.equals("GET")) {
            List<String> spaces = Arrays.asList(params.getOrDefault("spaces", "drive").split(","));
            List<File> found = new ArrayList<>();
            for (File file : files.values()) {
                if (!Collections.disjoint(file.getSpaces(), spaces) && matches(file, params.get("q"))) found.add(pick(file, fields));
            }
            int size = Integer.parseInt(params.getOrDefault("pageSize", "100"));
            // The page token is the index of the next file, not an opaque Drive token: with 5
            // matches and pageSize 2, pages start at 0, 2 and 4, and the last page carries no
            // token.
            int from = Integer.parseInt(params.getOrDefault("pageToken", "0"));
            FileList page = new FileList().setFiles(found.subList(from, Math.min(found.size(), from + size)));
            if (found.size() > from + size && (fields == null || fields.contains("nextPageToken"))) {
                page.setNextPageToken(Integer.toString(from + size));
            }
            sendJson(x, page);
        } else if (path.startsWith("/drive/v3/files/") && files.containsKey(path.substring(16))) {
            String id = path.substring(16);
            if (method.equals("DELETE")) {
                delete(id);
                send(x, 204, new byte[0]);
            } else if ("media".equals(params.get("alt"))) {
                send(x, 200, media.get(id));
            } else {
                sendJson(x, pick(files.get(id), fields));
            }
        } else {
            send(x, 404, ("File not found: " + path).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static File create(File file, byte[] content) {
        // IDs share one counter with upload sessions, so a first resumable upload gets session 1
        // and its file becomes file2, unlike Drive's opaque IDs.
        String id = "file" + (++lastId);
        String parent = file.getParents() == null ? "root" : file.getParents().get(0);
        File parentFile = files.get(parent);
        file.setId(id).setKind("drive#file").setCreatedTime(new DateTime(System.currentTimeMillis()))
                .setSpaces(parentFile != null ? parentFile.getSpaces()
                        : Collections.singletonList(parent.equals("appDataFolder") ? "appDataFolder" : "drive"));
        files.put(id, file);
        if (content != null) media.put(id, content);
        return file;
    }

    /** Deletes a file (a folder with what it holds), as Drive does when asked here or from another phone. */
    public static synchronized void delete(String id) {
        files.remove(id);
        media.remove(id);
        List<String> children = new ArrayList<>();
        for (File file : files.values()) {
            if (file.getParents() != null && file.getParents().contains(id)) children.add(file.getId());
        }
        children.forEach(DriveServer::delete);
    }

    /** Evaluates q: clauses joined by "and", each "field = 'v'", "field != 'v'", "field contains 'v'" or "'id' in parents". */
    private static boolean matches(File file, String q) {
        if (q == null) return true;
        // Only "and" joins clauses; Drive's or, not and parentheses fail the pattern and end in a
        // 400.
        for (String clause : q.trim().split("\\s+and\\s+")) {
            Matcher m = CLAUSE.matcher(clause);
            if (!m.matches()) throw new IllegalArgumentException("Invalid Value: " + clause);
            boolean ok;
            if (m.group(4) != null) {
                ok = file.getParents() != null && file.getParents().contains(m.group(4));
            } else {
                String value = String.valueOf(file.get(m.group(1)));
                ok = m.group(2).equals("contains") ? value.contains(m.group(3)) : value.equals(m.group(3)) == m.group(2).equals("=");
            }
            if (!ok) return false;
        }
        return true;
    }

    /** The fields asked for ("id, name" or "files(id, name)"), else Drive's default ones. */
    private static File pick(File file, String fields) {
        // Field selection is flat: "nextPageToken, files(id, name)" loses everything up to the
        // last "(", giving id and name per file, and the list branch checks nextPageToken itself.
        List<String> keys = fields == null ? Arrays.asList("kind", "id", "name", "mimeType")
                : Arrays.asList(fields.replaceAll(".*\\(|\\)", "").trim().split("\\s*,\\s*"));
        File picked = new File();
        for (String key : keys) {
            if (file.get(key) != null) picked.set(key, file.get(key));
        }
        return picked;
    }

    private static void sendJson(HttpExchange x, Object json) throws IOException {
        x.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        send(x, 200, JSON.toByteArray(json));
    }

    private static void send(HttpExchange x, int code, byte[] body) throws IOException {
        x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        x.getResponseBody().write(body);
        x.close();
    }
}
