package drivestub;

import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in for Google's Drive v2 server, which can't be had here: an HTTP server on loopback that
 * keeps files and folders in memory and answers the calls the Drive v2 client makes for
 * GoogleDriveService: list with q (title, mimeType, 'id' in parents, trashed = false), insert of
 * metadata or of metadata with content (multipart upload), get with alt=media and delete.
 * Start it with start(port) (0 picks a free port) and point GoogleDriveService.rootUrl at rootUrl().
 */
public class DriveStubServer {
    private static final String FILES = "/drive/v2/files";
    private static final Pattern EQUALS = Pattern.compile("(title|mimeType) = '(.*)'");
    private static final Pattern IN_PARENTS = Pattern.compile("'(.*)' in parents");

    private final Map<String, File> files = new LinkedHashMap<String, File>();
    private final Map<String, byte[]> contents = new HashMap<String, byte[]>();
    private final HttpServer server;

    private DriveStubServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static DriveStubServer start(int port) throws IOException {
        return new DriveStubServer(port);
    }

    public String rootUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        Map<String, String> query = new HashMap<String, String>();
        for (String pair : String.valueOf(ex.getRequestURI().getRawQuery()).split("&")) {
            query.put(URLDecoder.decode(pair.split("=", 2)[0], "UTF-8"), pair.contains("=") ? URLDecoder.decode(pair.split("=", 2)[1], "UTF-8") : "");
        }
        InputStream in = "gzip".equals(ex.getRequestHeaders().getFirst("Content-Encoding")) ? new GZIPInputStream(ex.getRequestBody()) : ex.getRequestBody();
        byte[] body = in.readAllBytes();
        String id = path.startsWith(FILES + "/") ? path.substring(FILES.length() + 1) : null;
        if (method.equals("GET") && path.equals(FILES)) {
            List<File> found = new ArrayList<File>();
            for (File f : files.values()) {
                if (matches(f, query.get("q"))) {
                    found.add(f);
                }
            }
            // All matches come in one response, with no paging by maxResults or nextPageToken as
            // Drive does.
            json(ex, 200, GsonFactory.getDefaultInstance().toString(new FileList().setItems(found)));
        } else if (method.equals("POST") && path.endsWith(FILES)) {
            String metadata = new String(body, StandardCharsets.UTF_8);
            byte[] content = null;
            if ("multipart".equals(query.get("uploadType"))) {
                String type = ex.getRequestHeaders().getFirst("Content-Type");
                String[] parts = new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote("--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "")));
                metadata = new String(partBody(parts[1]).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                content = partBody(parts[2]).getBytes(StandardCharsets.ISO_8859_1);
            }
            File f = GsonFactory.getDefaultInstance().fromString(metadata, File.class);
            DateTime now = new DateTime(System.currentTimeMillis());
            f.setId(UUID.randomUUID().toString()).setModifiedDate(now).setModifiedByMeDate(now).setFileSize(content == null ? null : (long) content.length);
            files.put(f.getId(), f);
            contents.put(f.getId(), content);
            json(ex, 200, GsonFactory.getDefaultInstance().toString(f));
        } else if (id == null || !files.containsKey(id)) {
            json(ex, 404, "{\"error\":{\"code\":404,\"message\":\"File not found: " + id + "\"}}");
        } else if (method.equals("GET") && "media".equals(query.get("alt"))) {
            send(ex, 200, contents.get(id), "application/octet-stream");
        } else if (method.equals("DELETE")) {
            files.remove(id);
            contents.remove(id);
            send(ex, 204, new byte[0], "text/plain");
        } else {
            json(ex, 400, "{\"error\":{\"code\":400,\"message\":\"Unsupported call\"}}");
        }
    }

    /** Whether the file meets every term of a Drive v2 search query joined by "and". */
    private static boolean matches(File f, String q) {
        for (String term : q == null ? new String[0] : q.split(" and ")) {
            Matcher eq = EQUALS.matcher(term.trim());
            Matcher in = IN_PARENTS.matcher(term.trim());
            if (eq.matches()) {
                // Escaped quotes in the value are not unescaped here, unlike Drive.
                if (!eq.group(2).equals(eq.group(1).equals("title") ? f.getTitle() : f.getMimeType())) {
                    return false;
                }
            } else if (in.matches()) {
                boolean found = false;
                for (ParentReference parent : f.getParents() == null ? new ArrayList<ParentReference>() : f.getParents()) {
                    found |= in.group(1).equals(parent.getId());
                }
                if (!found) {
                    return false;
                }
            } else if (!term.trim().equals("trashed = false")) {
                // Throws, so no answer is sent, where Drive answers 400.
                throw new IllegalArgumentException("Unsupported query term: " + term);
            }
        }
        return true;
    }

    /** The body of one multipart part: after its headers, without the line break before the next boundary. */
    private static String partBody(String part) {
        return part.substring(part.indexOf("\r\n\r\n") + 4, part.length() - 2);
    }

    private static void json(HttpExchange ex, int status, String json) throws IOException {
        send(ex, status, json.getBytes(StandardCharsets.UTF_8), "application/json; charset=UTF-8");
    }

    private static void send(HttpExchange ex, int status, byte[] body, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }
}
