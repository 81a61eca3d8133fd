// Stand-in for Elasticsearch: an HTTP server on 127.0.0.1 that takes the _bulk requests of the
// log service and keeps the documents per index.
package kd.bos.host;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ElasticsearchStandIn {
    private final HttpServer server;
    private final Map<String, Map<String, JSONObject>> indices = new ConcurrentHashMap<>();

    /**
     * Starts on the port, any free one for 0.
     */
    public ElasticsearchStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * The index's documents by id.
     */
    public Map<String, JSONObject> documents(String index) {
        return indices.getOrDefault(index, Map.of());
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 404;
        String answer = "{\"error\":\"no such endpoint\"}";
        // Only POST /_bulk is served; Elasticsearch also takes PUT and /<index>/_bulk, which get
        // 404 here.
        if ("POST".equals(exchange.getRequestMethod()) && "/_bulk".equals(exchange.getRequestURI().getPath())) {
            try {
                answer = bulk(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                status = 200;
            } catch (RuntimeException e) {
                status = 400;
                answer = new JSONObject().fluentPut("error", String.valueOf(e)).toJSONString();
            }
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Lines in pairs: {"index":{"_index":..,"_id":..}}, then the document.
     */
    private String bulk(String body) {
        String[] lines = body.split("\n");
        JSONArray items = new JSONArray();
        for (int i = 0; i + 1 < lines.length; i += 2) {
            JSONObject action = JSON.parseObject(lines[i]).getJSONObject("index");
            // Any non-index action fails the whole request with 400, where Elasticsearch also
            // takes create, update and delete and reports failures per item.
            if (action == null) {
                throw new IllegalArgumentException("only index actions are taken: " + lines[i]);
            }
            String index = action.getString("_index");
            String id = action.getString("_id");
            indices.computeIfAbsent(index, k -> new ConcurrentHashMap<>()).put(id, JSON.parseObject(lines[i + 1]));
            // Always 201 here; Elasticsearch gives 200 when the id already existed.
            items.add(new JSONObject().fluentPut("index",
                new JSONObject().fluentPut("_index", index).fluentPut("_id", id).fluentPut("status", 201)));
        }
        return new JSONObject().fluentPut("errors", false).fluentPut("items", items).toJSONString();
    }
}
