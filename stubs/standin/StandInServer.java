// Stand-in for the Bitbucket Cloud and Confluence servers, which can't be reached here: it serves the
// requests the client makes, from real git repositories read with the git command.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Serves a folder of git repositories, {@code <folder>/<owner>/<slug>}, as Bitbucket Cloud's
 * /2.0 API for one account, and keeps projects and Confluence pages in memory. Each repository's
 * name, description, privacy (private unless false), project key and website come from its git
 * config: bitbucket.name, bitbucket.description, bitbucket.private, bitbucket.project and
 * bitbucket.website. Basic authentication with the account; links lead back to the request's host.
 * <p>
 * Start: {@code java -cp <jar> standin.StandInServer <folder> <port> <user> <password> [display name]}
 */
public class StandInServer {
    static final String BINARY = "application/octet-stream";
    static final Pattern CONDITION = Pattern.compile("\\s*([\\w.]+)\\s*(!=|=|~)\\s*(\"[^\"]*\"|\\S+)\\s*");

    /** An answer other than success: status and message. */
    static class HttpError extends Exception {
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    protected final File folder;
    protected final String user;
    protected final String password;
    protected final String displayName;
    protected final Map<String, JSONObject> projects = new TreeMap<String, JSONObject>();
    protected final Map<String, JSONObject> pages = new LinkedHashMap<String, JSONObject>();
    protected long nextId = 1;
    protected HttpServer server;

    public StandInServer(File folder, String user, String password, String displayName) {
        this.folder = folder;
        this.user = user;
        this.password = password;
        this.displayName = displayName;
        for (File[] owner : listRepositories()) {
            String key = gitConfig(owner[1]).get("project");
            if (key != null && !projects.containsKey(key)) {
                addProject(key, key, "", false);
            }
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 4) {
            System.err.println("Usage: StandInServer <folder> <port> <user> <password> [display name]");
            System.exit(2);
        }
        StandInServer standIn = new StandInServer(new File(args[0]), args[2], args[3], args.length > 4 ? args[4] : args[2]);
        int port = standIn.start(Integer.parseInt(args[1]));
        System.out.println("Stand-in serving " + standIn.folder.getAbsolutePath() + " on http://localhost:" + port);
    }

    /** Listens on the loopback address; port 0 takes a free one. Returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    protected synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String login = user + ":" + password;
            // Every request without the account's basic credentials gets 401 here, unlike
            // Bitbucket Cloud, which lets callers without a login read public repositories.
            if (!("Basic " + Base64.getEncoder().encodeToString(login.getBytes(StandardCharsets.UTF_8))).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                throw new HttpError(401, "Invalid credentials.");
            }
            List<String> segments = new ArrayList<String>();
            for (String segment : exchange.getRequestURI().getRawPath().split("/")) {
                if (!segment.isEmpty()) {
                    segments.add(URLDecoder.decode(segment.replace("+", "%2B"), StandardCharsets.UTF_8));
                }
            }
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
            String method = exchange.getRequestMethod();
            JSONObject body = "POST".equals(method) || "PUT".equals(method) ? readJson(exchange.getRequestBody()) : null;
            String api = String.join("/", segments.subList(0, Math.min(2, segments.size())));
            List<String> rest = segments.subList(Math.min(2, segments.size()), segments.size());
            if (api.equals("2.0/repositories") && rest.size() <= 1 && method.equals("GET")) {
                send(exchange, 200, repositoryList(base, rest.isEmpty() ? null : rest.get(0), query, exchange.getRequestURI().getRawPath()));
            } else if (api.equals("2.0/repositories") && rest.size() >= 4 && rest.get(2).equals("src")) {
                source(exchange, base, rest, query);
            } else if (api.equals("2.0/repositories") && rest.size() == 4 && rest.get(2).equals("commit")) {
                send(exchange, 200, commit(base, repository(rest.get(0), rest.get(1)), rest.get(0) + "/" + rest.get(1), rest.get(3)));
            } else if (api.equals("2.0/projects") && rest.size() <= 1) {
                project(exchange, base, rest.isEmpty() ? null : rest.get(0), method, body, query);
            } else if (segments.size() >= 3 && segments.subList(0, 3).equals(List.of("rest", "api", "content")) && segments.size() <= 4) {
                content(exchange, segments.size() == 4 ? segments.get(3) : null, method, body, query);
            } else {
                throw new HttpError(404, "Resource not found: " + method + " " + exchange.getRequestURI().getPath());
            }
        } catch (HttpError error) {
            JSONObject message = new JSONObject();
            message.put("message", error.getMessage());
            JSONObject json = new JSONObject();
            json.put("type", "error");
            json.put("error", message);
            send(exchange, error.status, json);
        } catch (RuntimeException exception) {
            send(exchange, 500, Map.of("type", "error", "error", Map.of("message", String.valueOf(exception))));
        }
    }

    // * * * * * repositories

    /** Each repository folder: {owner folder, repository folder}. */
    protected List<File[]> listRepositories() {
        List<File[]> result = new ArrayList<File[]>();
        File[] owners = folder.listFiles(File::isDirectory);
        Arrays.sort(owners == null ? new File[0] : owners);
        for (File owner : owners == null ? new File[0] : owners) {
            File[] repositories = owner.listFiles(dir -> new File(dir, ".git").exists() || new File(dir, "HEAD").isFile());
            Arrays.sort(repositories);
            for (File repository : repositories) {
                result.add(new File[] {owner, repository});
            }
        }
        return result;
    }

    protected JSONObject repositoryJson(String base, String owner, File dir) {
        Map<String, String> config = gitConfig(dir);
        JSONObject json = new JSONObject();
        // A repository here has no uuid and no creation or update dates, unlike Bitbucket Cloud's
        // repository object, which carries them.
        json.put("type", "repository");
        json.put("slug", dir.getName());
        json.put("name", config.getOrDefault("name", dir.getName()));
        json.put("full_name", owner + "/" + dir.getName());
        json.put("description", config.getOrDefault("description", ""));
        json.put("is_private", !"false".equalsIgnoreCase(config.get("private")));
        json.put("scm", "git");
        json.put("website", config.getOrDefault("website", ""));
        json.put("owner", Map.of("type", "user", "username", owner, "display_name", owner.equals(user) ? displayName : owner));
        String key = config.get("project");
        if (key != null) {
            json.put("project", Map.of("type", "project", "key", key, "name", projects.containsKey(key) ? projects.get(key).get("name") : key));
        }
        json.put("links", links(base + "/2.0/repositories/" + encode(owner) + "/" + encode(dir.getName())));
        return json;
    }

    /** The visible repository folder of owner and slug, or 404. */
    protected File repository(String owner, String slug) throws HttpError {
        File dir = new File(new File(folder, owner), slug);
        boolean visible = owner.equals(user) || "false".equalsIgnoreCase(gitConfig(dir).get("private"));
        if (!dir.isDirectory() || !visible) {
            throw new HttpError(404, "Repository " + owner + "/" + slug + " not found");
        }
        return dir;
    }

    protected JSONObject repositoryList(String base, String owner, Map<String, String> query, String path) throws HttpError {
        List<Object> values = new ArrayList<Object>();
        // With no owner in the path, the list holds only this folder's repositories, whereas
        // Bitbucket Cloud's /2.0/repositories lists the public repositories of all accounts.
        for (File[] entry : listRepositories()) {
            String entryOwner = entry[0].getName();
            JSONObject json = repositoryJson(base, entryOwner, entry[1]);
            boolean visible = entryOwner.equals(user) || !(Boolean) json.get("is_private");
            if (visible && (owner == null || owner.equals(entryOwner)) && (!"member".equals(query.get("role")) || entryOwner.equals(user)) && matches(json, query.get("q"))) {
                values.add(json);
            }
        }
        return page(base + path, query, values, 10);
    }

    /** The q filter: field = value, field != value and field ~ "text", joined by AND outside quotes, in parentheses or not. */
    protected boolean matches(JSONObject json, String q) throws HttpError {
        if (q == null || q.isBlank()) {
            return true;
        }
        // Only AND joins conditions and only =, != and ~ compare, unlike Bitbucket Cloud's query
        // language, which also has OR and operators such as > and !~; any other condition gets 400
        // here.
        for (String condition : q.split("(?i)\\s+AND\\s+(?=([^\"]*\"[^\"]*\")*[^\"]*$)")) {
            Matcher matcher = CONDITION.matcher(condition.trim().replaceAll("^\\(|\\)$", ""));
            if (!matcher.matches()) {
                throw new HttpError(400, "Invalid query: " + condition);
            }
            Object value = json;
            for (String key : matcher.group(1).split("\\.")) {
                value = value instanceof Map ? ((Map<?, ?>) value).get(key) : null;
            }
            String actual = String.valueOf(value);
            String expected = matcher.group(3).replaceAll("^\"|\"$", "");
            boolean match = matcher.group(2).equals("~") ? actual.toLowerCase().contains(expected.toLowerCase()) : actual.equals(expected);
            if (match == matcher.group(2).equals("!=")) {
                return false;
            }
        }
        return true;
    }

    /** A path at a revision: its meta data, a directory's entries, or a file's bytes. */
    protected void source(HttpExchange exchange, String base, List<String> rest, Map<String, String> query) throws HttpError, IOException {
        File dir = repository(rest.get(0), rest.get(1));
        String fullName = rest.get(0) + "/" + rest.get(1);
        String hash = git(dir, "rev-parse", "--verify", "--quiet", rest.get(3) + "^{commit}");
        if (hash == null) {
            throw new HttpError(404, "Commit not found: " + rest.get(3));
        }
        String path = String.join("/", rest.subList(4, rest.size()));
        String type = path.isEmpty() ? "tree" : git(dir, "cat-file", "-t", hash + ":" + path);
        if (type == null) {
            throw new HttpError(404, "No such file or directory: " + path);
        }
        if ("meta".equals(query.get("format"))) {
            send(exchange, 200, pathJson(base, dir, fullName, hash, path, type));
        } else if (type.equals("tree")) {
            List<Object> values = new ArrayList<Object>();
            for (String entry : git(dir, "ls-tree", "-z", hash + ":" + path).split("\0")) {
                String[] fields = entry.split("[ \t]", 4);
                if (fields.length == 4 && !fields[1].equals("commit")) {
                    values.add(pathJson(base, dir, fullName, hash, path.isEmpty() ? fields[3] : path + "/" + fields[3], fields[1]));
                }
            }
            send(exchange, 200, page(base + exchange.getRequestURI().getRawPath(), query, values, 10));
        } else {
            byte[] bytes = gitBytes(dir, "cat-file", "blob", hash + ":" + path);
            exchange.getResponseHeaders().set("Content-Type", mimeType(path, bytes));
            exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    protected JSONObject pathJson(String base, File dir, String fullName, String hash, String path, String type) {
        String repositoryUrl = base + "/2.0/repositories/" + encodePath(fullName);
        JSONObject json = new JSONObject();
        json.put("path", path);
        json.put("commit", Map.of("type", "commit", "hash", hash, "links", links(repositoryUrl + "/commit/" + hash)));
        String self = repositoryUrl + "/src/" + hash + "/" + encodePath(path);
        if (type.equals("tree")) {
            json.put("type", "commit_directory");
            json.put("links", links(path.isEmpty() ? self : self + "/"));
        } else {
            byte[] bytes = gitBytes(dir, "cat-file", "blob", hash + ":" + path);
            json.put("type", "commit_file");
            json.put("size", bytes.length);
            json.put("mimetype", mimeType(path, bytes));
            json.put("links", links(self));
        }
        return json;
    }

    /** Bytes with a NUL in their first 8000 are binary; else the type the name suggests, or text. */
    protected static String mimeType(String path, byte[] bytes) {
        for (int i = 0; i < Math.min(bytes.length, 8000); i++) {
            if (bytes[i] == 0) {
                return BINARY;
            }
        }
        String type = URLConnection.getFileNameMap().getContentTypeFor(path);
        return type == null || !type.startsWith("text/") ? "text/plain" : type;
    }

    protected JSONObject commit(String base, File dir, String fullName, String revision) throws HttpError {
        String show = git(dir, "show", "-s", "--format=%H%x00%aI%x00%an%x00%ae%x00%B", revision + "^{commit}");
        if (show == null) {
            throw new HttpError(404, "Commit not found: " + revision);
        }
        String[] fields = show.split("\0", 5);
        JSONObject author = new JSONObject();
        author.put("type", "author");
        author.put("raw", fields[2] + " <" + fields[3] + ">");
        if (fields[2].equals(displayName) || fields[2].equals(user)) {
            author.put("user", Map.of("type", "user", "display_name", displayName, "nickname", user, "account_id", user));
        }
        JSONObject json = new JSONObject();
        // The commit here has no parents field, unlike Bitbucket Cloud's commit object, which
        // lists the parent commits.
        json.put("type", "commit");
        json.put("hash", fields[0]);
        json.put("date", fields[1]);
        json.put("message", fields[4].strip());
        json.put("author", author);
        json.put("links", links(base + "/2.0/repositories/" + encodePath(fullName) + "/commit/" + fields[0]));
        return json;
    }

    // * * * * * projects

    protected JSONObject addProject(String key, String name, String description, boolean isPublic) {
        JSONObject project = new JSONObject();
        project.put("type", "project");
        project.put("key", key);
        project.put("id", nextId++);
        project.put("name", name);
        project.put("description", description);
        // Privacy is kept in a public field, unlike Bitbucket Cloud's project object, which uses
        // is_private.
        project.put("public", isPublic);
        projects.put(key, project);
        return project;
    }

    /**
     * Projects are served at /2.0/projects with no workspace in the path, unlike Bitbucket Cloud,
     * whose project endpoints sit under /2.0/workspaces/{workspace}/projects.
     */
    protected void project(HttpExchange exchange, String base, String key, String method, JSONObject body, Map<String, String> query) throws HttpError, IOException {
        if (key == null && method.equals("GET")) {
            List<Object> values = new ArrayList<Object>();
            for (JSONObject project : projects.values()) {
                values.add(projectJson(base, project));
            }
            send(exchange, 200, page(base + "/2.0/projects", query, values, 10));
        } else if (key == null && method.equals("POST")) {
            String newKey = (String) body.get("key");
            if (newKey == null || newKey.isBlank() || projects.containsKey(newKey)) {
                throw new HttpError(newKey == null || newKey.isBlank() ? 400 : 409, newKey == null || newKey.isBlank() ? "Project key is required." : "Project " + newKey + " already exists.");
            }
            send(exchange, 201, projectJson(base, addProject(newKey, (String) body.get("name"), (String) body.get("description"), Boolean.TRUE.equals(body.get("public")))));
        } else if (key != null && projects.containsKey(key)) {
            JSONObject project = projects.get(key);
            if (method.equals("DELETE")) {
                projects.remove(key);
                send(exchange, 204, null);
                return;
            } else if (method.equals("PUT")) {
                for (String field : List.of("name", "description", "public")) {
                    if (body.containsKey(field)) {
                        project.put(field, body.get(field));
                    }
                }
            }
            send(exchange, 200, projectJson(base, project));
        } else {
            throw new HttpError(404, "Project " + key + " not found.");
        }
    }

    protected JSONObject projectJson(String base, JSONObject project) {
        JSONObject json = new JSONObject(project);
        json.put("links", links(base + "/2.0/projects/" + encode((String) project.get("key"))));
        return json;
    }

    // * * * * * Confluence pages

    /** Pages of a space and title; a new page from a POST; a PUT stores the page with the version sent. */
    protected void content(HttpExchange exchange, String id, String method, JSONObject body, Map<String, String> query) throws IOException {
        if (method.equals("GET")) {
            JSONArray results = new JSONArray();
            for (JSONObject page : pages.values()) {
                // Only spaceKey and title select pages, and the answer holds just results and
                // size, without the start, limit and links that Confluence's content search
                // returns.
                if (((Map<?, ?>) page.get("space")).get("key").equals(query.get("spaceKey")) && page.get("title").equals(query.get("title"))) {
                    results.add(page);
                }
            }
            send(exchange, 200, Map.of("results", results, "size", results.size()));
            return;
        }
        JSONObject page = id == null ? new JSONObject() : pages.get(id);
        // A PUT stores whatever version the body carries, unlike Confluence, which refuses an
        // update whose version number is not one above the stored one.
        page.putAll(body);
        if (id == null) {
            page.put("id", Long.toString(nextId++));
            page.put("version", Map.of("number", 1L));
            pages.put((String) page.get("id"), page);
        }
        send(exchange, 200, page);
    }

    // * * * * * plumbing

    /** One page of values; a next link while more remain. */
    protected static JSONObject page(String url, Map<String, String> query, List<Object> values, int defaultLength) {
        int length = Math.min(100, Integer.parseInt(query.getOrDefault("pagelen", Integer.toString(defaultLength))));
        int number = Integer.parseInt(query.getOrDefault("page", "1"));
        int from = Math.min(values.size(), (number - 1) * length);
        int to = Math.min(values.size(), from + length);
        JSONObject json = new JSONObject();
        json.put("pagelen", length);
        json.put("page", number);
        json.put("size", values.size());
        json.put("values", new ArrayList<Object>(values.subList(from, to)));
        if (to < values.size()) {
            Map<String, String> next = new LinkedHashMap<String, String>(query);
            next.put("page", Integer.toString(number + 1));
            StringBuilder link = new StringBuilder(url);
            for (Map.Entry<String, String> entry : next.entrySet()) {
                link.append(link.indexOf("?") < 0 ? '?' : '&').append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
            }
            json.put("next", link.toString());
        }
        return json;
    }

    protected static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new LinkedHashMap<String, String>();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] parts = pair.split("=", 2);
            if (!parts[0].isEmpty()) {
                query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    protected static JSONObject readJson(InputStream stream) throws HttpError, IOException {
        String text = new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        try {
            return text.isBlank() ? new JSONObject() : (JSONObject) new JSONParser().parse(text);
        } catch (Exception exception) {
            throw new HttpError(400, "Invalid JSON body: " + exception.getMessage());
        }
    }

    protected static void send(HttpExchange exchange, int status, Map<?, ?> json) throws IOException {
        byte[] bytes = json == null ? new byte[0] : JSONObject.toJSONString(json).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    protected static Map<String, Object> links(String self) {
        return Map.of("self", Map.of("href", self));
    }

    protected static String encode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8).replace("+", "%20");
    }

    protected static String encodePath(String path) {
        StringBuilder encoded = new StringBuilder();
        for (String segment : path.split("/")) {
            encoded.append(encoded.length() == 0 ? "" : "/").append(encode(segment));
        }
        return encoded.toString();
    }

    /** The repository's bitbucket.* git config, keyed without the prefix. */
    protected static Map<String, String> gitConfig(File dir) {
        Map<String, String> config = new TreeMap<String, String>();
        String text = git(dir, "config", "--get-regexp", "^bitbucket\\.");
        for (String line : text == null ? new String[0] : text.split("\n")) {
            String[] parts = line.split(" ", 2);
            config.put(parts[0].substring("bitbucket.".length()), parts.length > 1 ? parts[1] : "");
        }
        return config;
    }

    /** The git command's output, trimmed, or null when it fails. */
    protected static String git(File dir, String... args) {
        byte[] bytes = gitBytes(dir, args);
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8).strip();
    }

    protected static byte[] gitBytes(File dir, String... args) {
        List<String> command = new ArrayList<String>(List.of("git", "-C", dir.getPath()));
        command.addAll(Arrays.asList(args));
        try {
            Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            process.getInputStream().transferTo(out);
            return process.waitFor() == 0 ? out.toByteArray() : null;
        } catch (IOException | InterruptedException exception) {
            return null;
        }
    }
}
