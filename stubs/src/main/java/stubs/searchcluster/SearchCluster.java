/*
 * Parses raw HTTP requests on one thread per connection and routes them by method and first path
 * segment through one synchronized handler. Indexes, documents and open SQL cursors stay in
 * memory, so each request sees the writes of the requests before it.
 */
package stubs.searchcluster;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Stand-in for the search cluster: a small HTTP/1.1 server on a loopback port, answering as a
 * version-7 cluster for what the log module sends (index and mapping creation, _mapping, _flush,
 * _bulk, the SQL endpoint with cursor paging, _sql/translate, _delete_by_query), with indexes and
 * documents held in memory. Run it alone with "mvn -B -q compile exec:java
 * -Dexec.mainClass=stubs.searchcluster.SearchCluster -Dexec.args=9200".
 */
public class SearchCluster implements Closeable {
    private static final ObjectMapper JSON = new ObjectMapper();

    private final ServerSocket serverSocket;
    private final Map<String, Index> indexes = new TreeMap<>();
    private final Map<String, Cursor> cursors = new HashMap<>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    private static final class Index {
        final ObjectNode properties = JSON.createObjectNode();
        final Map<String, Map<String, JsonNode>> docs = new LinkedHashMap<>();
    }

    private static final class Cursor {
        final List<ArrayNode> rows;
        final int fetchSize;
        int position;

        Cursor(List<ArrayNode> rows, int fetchSize) {
            this.rows = rows;
            this.fetchSize = fetchSize;
        }
    }

    /**
     * Starts serving on 127.0.0.1 at the port, 0 for a free one.
     */
    public SearchCluster(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::accept, "search-cluster-" + getPort());
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public static void main(String[] args) throws Exception {
        SearchCluster cluster = new SearchCluster(args.length > 0 ? Integer.parseInt(args[0]) : 9200);
        System.out.println("search cluster stand-in listening on 127.0.0.1:" + cluster.getPort());
        Thread.currentThread().join();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /**
     * Every request received so far, as "METHOD target" and the body on the next line.
     */
    public List<String> getRequests() {
        return new ArrayList<>(requests);
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
    }

    private void accept() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                Thread connection = new Thread(() -> serve(socket), "search-cluster-connection");
                connection.setDaemon(true);
                connection.start();
            } catch (IOException closed) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket; InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
            String requestLine;
            // Only Content-Length bodies are read; a chunked request body, which a real cluster
            // accepts, is not decoded here.
            while ((requestLine = readLine(in)) != null && !requestLine.isEmpty()) {
                int length = 0;
                for (String header = readLine(in); header != null && !header.isEmpty(); header = readLine(in)) {
                    if (header.toLowerCase(Locale.ROOT).startsWith("content-length:")) {
                        length = Integer.parseInt(header.substring(15).trim());
                    }
                }
                byte[] body = in.readNBytes(length);
                String[] parts = requestLine.split(" ");
                int status;
                String reply;
                try {
                    reply = JSON.writeValueAsString(handle(parts[0], parts[1], new String(body, StandardCharsets.UTF_8)));
                    status = 200;
                } catch (Failure failure) {
                    status = failure.status;
                    reply = JSON.writeValueAsString(error(failure));
                } catch (RuntimeException e) {
                    status = 500;
                    reply = JSON.writeValueAsString(error(new Failure(500, "exception", String.valueOf(e))));
                }
                byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
                // Any failing status gets the reason phrase Error, unlike a real server's standard
                // phrases.
                out.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : " Error") + "\r\n"
                        + "Content-Type: application/json; charset=UTF-8\r\n"
                        + "Content-Length: " + bytes.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                if (!parts[0].equals("HEAD")) {
                    out.write(bytes);
                }
                out.flush();
            }
        } catch (IOException ignored) {
            // the client closed the connection
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n') {
            if (b != '\r') {
                line.write(b);
            }
        }
        return b == -1 && line.size() == 0 ? null : line.toString(StandardCharsets.UTF_8);
    }

    private static ObjectNode error(Failure failure) {
        ObjectNode cause = JSON.createObjectNode().put("type", failure.type).put("reason", failure.getMessage());
        ObjectNode error = cause.deepCopy();
        error.putArray("root_cause").add(cause);
        ObjectNode root = JSON.createObjectNode();
        root.set("error", error);
        return root.put("status", failure.status);
    }

    private synchronized JsonNode handle(String method, String target, String body) {
        requests.add(method + ' ' + target + '\n' + body);
        String path = target.replaceFirst("^/+", "");
        String query = "";
        if (path.contains("?")) {
            query = path.substring(path.indexOf('?') + 1);
            path = path.substring(0, path.indexOf('?'));
        }
        String[] segments = path.isEmpty() ? new String[0] : path.split("/");
        String route = method + ' ' + (segments.length == 0 ? "" : segments[0].startsWith("_") ? segments[0] : "<index>")
                + (segments.length > 1 ? '/' + segments[1] : "");
        try {
            switch (route) {
                case "GET ":
                    return info();
                case "PUT <index>":
                    return createIndex(segments[0], JSON.readTree(body));
                case "GET <index>/_mapping":
                    return getMapping(segments[0]);
                case "PUT <index>/_mapping":
                    return putMapping(segments[0], JSON.readTree(body));
                case "POST <index>/_flush":
                    resolve(segments[0]);
                    // The answer is fixed at one successful shard, whatever the index holds.
                    return JSON.readTree("{\"_shards\":{\"total\":1,\"successful\":1,\"failed\":0}}");
                case "POST _bulk":
                    return bulk(body);
                case "POST _sql":
                    return sql(JSON.readTree(body));
                case "POST _sql/translate":
                    JsonNode translated = SqlStatement.translateWhere(JSON.readTree(body).get("query").asText());
                    return JSON.createObjectNode().put("size", 1).set("query", translated);
                case "POST <index>/_delete_by_query":
                    return deleteByQuery(segments[0], JSON.readTree(body).get("query"));
                default:
                    throw new Failure(405, "illegal_argument_exception",
                            "no handler found for uri [" + target + "] and method [" + method + "]");
            }
        } catch (IOException e) {
            throw new Failure(400, "parse_exception", e.getMessage());
        }
    }

    private JsonNode info() {
        ObjectNode info = JSON.createObjectNode().put("name", "stand-in").put("cluster_name", "stand-in")
                .put("cluster_uuid", UUID.nameUUIDFromBytes(("stand-in" + getPort()).getBytes(StandardCharsets.UTF_8)).toString());
        // The reported version is always 7.17.0, whatever a real server would report.
        info.putObject("version").put("number", "7.17.0");
        return info;
    }

    private JsonNode createIndex(String name, JsonNode body) {
        if (indexes.containsKey(name)) {
            throw new Failure(400, "resource_already_exists_exception", "index [" + name + "] already exists");
        }
        Index index = new Index();
        JsonNode properties = body.path("mappings").path("properties");
        // Only mappings.properties is kept; settings and other mapping parts of the body are
        // dropped.
        if (properties.isObject()) {
            index.properties.setAll((ObjectNode) properties);
        }
        indexes.put(name, index);
        return JSON.createObjectNode().put("acknowledged", true).put("shards_acknowledged", true).put("index", name);
    }

    private JsonNode getMapping(String expression) {
        ObjectNode result = JSON.createObjectNode();
        for (Map.Entry<String, Index> index : resolve(expression).entrySet()) {
            result.putObject(index.getKey()).putObject("mappings").set("properties", index.getValue().properties);
        }
        return result;
    }

    private JsonNode putMapping(String expression, JsonNode body) {
        Map<String, Index> matched = resolve(expression);
        if (matched.isEmpty()) {
            throw new Failure(404, "index_not_found_exception", "no such index [" + expression + "]");
        }
        for (Index index : matched.values()) {
            // New properties overwrite old ones of the same name, so a field's type can change
            // here, whereas a real cluster refuses to change an existing field's type.
            index.properties.setAll((ObjectNode) body.get("properties"));
        }
        return JSON.createObjectNode().put("acknowledged", true);
    }

    /**
     * The indexes a comma-separated list of names and '*' patterns names; a plain name that does
     * not exist is an error, a pattern may match none.
     */
    private Map<String, Index> resolve(String expression) {
        Map<String, Index> matched = new TreeMap<>();
        for (String part : expression.split(",")) {
            if (part.contains("*")) {
                Pattern pattern = Pattern.compile(Pattern.quote(part).replace("*", "\\E.*\\Q"));
                indexes.forEach((name, index) -> {
                    if (pattern.matcher(name).matches()) {
                        matched.put(name, index);
                    }
                });
            } else if (indexes.containsKey(part)) {
                matched.put(part, indexes.get(part));
            } else {
                throw new Failure(404, "index_not_found_exception", "no such index [" + part + "]");
            }
        }
        return matched;
    }

    private JsonNode bulk(String body) throws IOException {
        long start = System.currentTimeMillis();
        ArrayNode items = JSON.createArrayNode();
        boolean errors = false;
        Iterator<String> lines = body.lines().filter(line -> !line.isBlank()).iterator();
        while (lines.hasNext()) {
            Map.Entry<String, JsonNode> action = JSON.readTree(lines.next()).fields().next();
            String indexName = action.getValue().get("_index").asText();
            String id = action.getValue().get("_id").asText();
            JsonNode source = JSON.readTree(lines.next());
            Index index = indexes.computeIfAbsent(indexName, k -> new Index());
            ObjectNode item = items.addObject().putObject(action.getKey()).put("_index", indexName).put("_id", id);
            Map<String, JsonNode> existing = index.docs.get(id);
            int status;
            if (action.getKey().equals("create") && existing != null) {
                status = 409;
                item.putObject("error").put("type", "version_conflict_engine_exception")
                        .put("reason", "[" + id + "]: version conflict, document already exists");
            } else if (action.getKey().equals("update") && existing == null) {
                status = 404;
                item.putObject("error").put("type", "document_missing_exception").put("reason", "[" + id + "]: document missing");
            } else {
                Map<String, JsonNode> doc = action.getKey().equals("update") ? existing : new LinkedHashMap<>();
                JsonNode fields = action.getKey().equals("update") ? source.get("doc") : source;
                fields.fields().forEachRemaining(field -> doc.put(field.getKey(), field.getValue()));
                addDynamicFields(index, doc);
                index.docs.put(id, doc);
                status = existing == null ? 201 : 200;
                item.put("result", existing == null ? "created" : "updated");
            }
            errors |= status >= 300;
            item.put("status", status);
        }
        ObjectNode result = JSON.createObjectNode().put("took", System.currentTimeMillis() - start).put("errors", errors);
        result.set("items", items);
        return result;
    }

    /**
     * Fields the mapping does not hold yet are added, typed from their values.
     */
    private static void addDynamicFields(Index index, Map<String, JsonNode> doc) {
        doc.forEach((name, value) -> {
            if (!index.properties.has(name) && !value.isNull()) {
                String type = value.isIntegralNumber() ? "long" : value.isNumber() ? "double"
                        : QueryDsl.instant(value.asText()) != null ? "date" : "keyword";
                index.properties.putObject(name).put("type", type);
            }
        });
    }

    private JsonNode sql(JsonNode body) {
        if (body.has("cursor")) {
            Cursor cursor = cursors.get(body.get("cursor").asText());
            if (cursor == null) {
                throw new Failure(404, "search_context_missing_exception", "No search context found for id [" + body.get("cursor").asText() + "]");
            }
            return page(JSON.createObjectNode(), body.get("cursor").asText(), cursor);
        }
        SqlStatement statement = SqlStatement.parse(body.get("query").asText());
        Map<String, Index> matched;
        try {
            matched = resolve(statement.from);
        } catch (Failure missing) {
            matched = Map.of();
        }
        if (matched.isEmpty()) {
            throw new Failure(400, "verification_exception", "Found 1 problem\nline 1:1: Unknown index [" + statement.from + "]");
        }
        List<Map<String, JsonNode>> docs = new ArrayList<>();
        for (Index index : matched.values()) {
            for (Map<String, JsonNode> doc : index.docs.values()) {
                if (QueryDsl.matches(statement.where, doc)) {
                    docs.add(doc);
                }
            }
        }
        for (int i = statement.orderBy.size() - 1; i >= 0; i--) {
            String column = statement.orderBy.get(i)[0];
            Comparator<JsonNode> order = statement.orderBy.get(i)[1].equals("desc")
                    ? (a, b) -> QueryDsl.compare(b, a) : QueryDsl::compare;
            docs.sort(Comparator.comparing(doc -> QueryDsl.value(doc, column), Comparator.nullsLast(order)));
        }
        ObjectNode result = JSON.createObjectNode();
        ArrayNode columns = result.putArray("columns");
        List<ArrayNode> rows = new ArrayList<>();
        // Only a count(...) in the first select item is treated as an aggregate; other functions
        // in the select list are read as column names.
        boolean aggregate = statement.select.get(0)[0].startsWith("count(");
        if (aggregate) {
            String column = statement.select.get(0)[0].substring(6, statement.select.get(0)[0].length() - 1);
            columns.addObject().put("name", statement.select.get(0)[1]).put("type", "long");
            long count = docs.stream().filter(doc -> column.equals("*") || QueryDsl.value(doc, column) != null).count();
            rows.add(JSON.createArrayNode().add(count));
        } else {
            for (String[] item : statement.select) {
                columns.addObject().put("name", item[1]).put("type", sqlType(matched, item[0]));
            }
            for (Map<String, JsonNode> doc : docs) {
                ArrayNode row = JSON.createArrayNode();
                for (String[] item : statement.select) {
                    row.add(QueryDsl.value(doc, item[0]));
                }
                rows.add(row);
            }
        }
        if (statement.limit != null && rows.size() > statement.limit) {
            rows = new ArrayList<>(rows.subList(0, statement.limit));
        }
        Cursor cursor = new Cursor(rows, body.path("fetch_size").asInt(1000));
        return page(result, UUID.randomUUID().toString(), cursor);
    }

    private JsonNode page(ObjectNode result, String cursorId, Cursor cursor) {
        ArrayNode rows = result.putArray("rows");
        int end = Math.min(cursor.rows.size(), cursor.position + cursor.fetchSize);
        cursor.rows.subList(cursor.position, end).forEach(rows::add);
        cursor.position = end;
        if (end < cursor.rows.size()) {
            cursors.put(cursorId, cursor);
            result.put("cursor", cursorId);
        } else {
            cursors.remove(cursorId);
        }
        return result;
    }

    private static String sqlType(Map<String, Index> matched, String column) {
        String field = column.endsWith(".raw") ? column.substring(0, column.length() - 4) : column;
        for (Index index : matched.values()) {
            JsonNode property = index.properties.get(field);
            if (property != null) {
                String type = column.endsWith(".raw") ? "keyword" : property.path("type").asText();
                return type.equals("date") ? "datetime" : type.equals("float") ? "double" : type;
            }
        }
        throw new Failure(400, "verification_exception", "Found 1 problem\nline 1:8: Unknown column [" + column + "]");
    }

    private JsonNode deleteByQuery(String expression, JsonNode query) {
        long start = System.currentTimeMillis();
        int deleted = 0;
        for (Index index : resolve(expression).values()) {
            Iterator<Map<String, JsonNode>> docs = index.docs.values().iterator();
            while (docs.hasNext()) {
                if (QueryDsl.matches(query, docs.next())) {
                    docs.remove();
                    deleted++;
                }
            }
        }
        // The answer holds only took, total, deleted and failures; a real cluster also reports
        // counters such as batches and version_conflicts.
        ObjectNode result = JSON.createObjectNode().put("took", System.currentTimeMillis() - start)
                .put("total", deleted).put("deleted", deleted);
        result.putArray("failures");
        return result;
    }
}
