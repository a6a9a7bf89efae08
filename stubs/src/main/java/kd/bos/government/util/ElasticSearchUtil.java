package kd.bos.government.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.government.storage.impl.elasticsearch.client.ElasticsearchConfig;

/**
 * Stand-in for the host platform's search cluster helper: the major version from the server's
 * GET / reply, asked once per address.
 */
public class ElasticSearchUtil {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final Map<String, Integer> VERSIONS = new ConcurrentHashMap<>();

    private ElasticSearchUtil() {
    }

    public static int getVersion(ElasticsearchConfig config) {
        String address = String.format("%s://%s:%d/", config.getSchema(), config.getHost(), config.getPort());
        return VERSIONS.computeIfAbsent(address, a -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(a).openConnection();
                if (config.getUsername() != null) {
                    String credentials = config.getUsername() + ':' + config.getPassword();
                    connection.setRequestProperty("Authorization", "Basic "
                            + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
                }
                try (InputStream in = connection.getInputStream()) {
                    JsonNode root = MAPPER.readTree(in);
                    return Integer.parseInt(root.path("version").path("number").asText().split("\\.")[0]);
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }
}
