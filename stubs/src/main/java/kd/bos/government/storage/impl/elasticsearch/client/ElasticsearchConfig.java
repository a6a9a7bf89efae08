package kd.bos.government.storage.impl.elasticsearch.client;

/**
 * Stand-in for the host platform's search cluster address: host, port, credentials and scheme.
 * The last two settings are left null by every caller here and are not used.
 */
public class ElasticsearchConfig {
    private final String host;
    private final int port;
    private final String username;
    private final String password;
    private final String schema;

    public ElasticsearchConfig(String host, int port, String username, String password, String schema,
                               String reserved1, String reserved2) {
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
        this.schema = schema;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getSchema() {
        return schema;
    }
}
