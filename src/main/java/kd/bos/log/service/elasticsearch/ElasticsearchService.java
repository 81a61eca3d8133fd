/*
 * Sends a list of maps to Elasticsearch in one bulk HTTP request. The target URL is read from the
 * tenant properties on every call, not cached. The request fails as an IOException in each of
 * three cases: the URL is missing, the transport fails, or the answer reports any problem. One
 * shared instance and one shared HttpClient serve all callers.
 */
package kd.bos.log.service.elasticsearch;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;

import kd.bos.log.service.util.EsPropertiesUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Writes documents to Elasticsearch over its HTTP bulk API, at the "url" of the tenant's ES
 * properties.
 */
public class ElasticsearchService {
    /**
     * The instance is created eagerly at class load and holds no per-call state, since the URL is
     * looked up inside batchSave.
     */
    private static final ElasticsearchService INSTANCE = new ElasticsearchService();

    private final HttpClient client = HttpClient.newHttpClient();

    public static ElasticsearchService getInstance() {
        return INSTANCE;
    }

    /**
     * Indexes each document under its "id". An error answer, or one that reports failed items,
     * is an IOException.
     */
    public void batchSave(List<Map<String, Object>> data, String index) throws IOException {
        // Reading the properties on each call means that changing the property affects the very
        // next call. The tests rely on this when they repoint between calls.
        JSONObject properties = EsPropertiesUtils.getTenantEsProperties();
        String url = properties == null ? null : properties.getString("url");
        if (StringUtils.isBlank(url)) {
            throw new IOException("Elasticsearch url is not set");
        }
        StringBuilder body = new StringBuilder();
        for (Map<String, Object> doc : data) {
            JSONObject action = new JSONObject();
            action.put("_index", index);
            // The id is turned into text. A document with no "id" gets the _id "null".
            action.put("_id", String.valueOf(doc.get("id")));
            // Each document adds two newline-ended lines: the action, then the source. Two
            // documents make four lines, and the body ends with the newline the bulk format needs.
            // An empty list posts an empty body.
            body.append(new JSONObject().fluentPut("index", action).toJSONString()).append('\n');
            body.append(JSON.toJSONString(doc)).append('\n');
        }
        HttpRequest request = HttpRequest.newBuilder(URI.create(StringUtils.removeEnd(url, "/") + "/_bulk"))
            .header("Content-Type", "application/x-ndjson")
            .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
            .build();
        HttpResponse<String> response;
        try {
            response = client.send(request, HttpResponse.BodyHandlers.ofString());
        } catch (InterruptedException e) {
            // The interrupt flag is restored before wrapping, so code further up still sees the
            // interruption while callers handle only IOException.
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
        // A bulk call can return 200 while some items failed, which it reports with "errors":
        // true, so both checks are needed. A status of 300 or above short-circuits, so the body is
        // not parsed.
        if (response.statusCode() >= 300 || JSON.parseObject(response.body()).getBooleanValue("errors")) {
            throw new IOException("bulk request to index " + index + " failed: " + response.statusCode() + " "
                + response.body());
        }
    }
}
