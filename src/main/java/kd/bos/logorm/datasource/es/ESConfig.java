/*
 * Holds the Elasticsearch connection settings for one tenant and account: a schema name, a main
 * cluster, a map of archive clusters and an elastic flag, all set once in the constructor. Each
 * cluster keeps its credentials and an ordered list of host addresses, which callers fill through
 * addURL before use. ESCluster.check probes every address with a GET on the root path and requires
 * all of them to report the same cluster_uuid. That way an address list that mixes clusters is
 * rejected. ESInfo is a separate value holder for a single address.
 */
package kd.bos.logorm.datasource.es;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logorm.config.LogORMConfig;
import kd.bos.logorm.exception.LogORMExceptionFactory;
import kd.bos.logorm.utils.HttpRequest;
import kd.bos.logorm.utils.HttpResponse;
import kd.bos.logorm.utils.HttpUtils;
import kd.bos.util.JSONUtils;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.ssl.SSLContexts;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;

public class ESConfig {

    private String schema;
    private ESConfig.ESCluster cluster;
    private String tenantId;
    private String accountId;
    private boolean enableElastic;

    /**
     * Archive clusters by archive key. RestClientFactory looks entries up by the part of the
     * archive route key before its first '$'. The map is stored as given, not copied.
     */
    private final Map<String, ArchiveESInfo> archiveHostInfo;

    public ESConfig(String schema, ESCluster cluster, Map<String, ArchiveESInfo> archiveHostInfo, String tenantId, String accountId, boolean enableElastic){
        this.schema = schema;
        this.cluster = cluster;
        this.tenantId = tenantId;
        this.accountId = accountId;
        this.enableElastic = enableElastic;
        this.archiveHostInfo = archiveHostInfo;
    }

    public String getSchema() {
        return schema;
    }

    public ESCluster getCluster() {
        return cluster;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public boolean isEnableElastic() {
        return enableElastic;
    }

    public Map<String, ArchiveESInfo> getArchiveHostInfo() {
        return archiveHostInfo;
    }

    /**
     * Pairs an archive cluster with its key and name. RestClientFactory reads its cluster when it
     * builds archive clients.
     */
    public static class ArchiveESInfo{

        private final String key;
        private final String name;
        private final ESCluster esCluster;

        public ArchiveESInfo(String key, String name, ESCluster esCluster){
            this.key = key;
            this.name = name;
            this.esCluster = esCluster;
        }

        public String getKey() {
            return key;
        }

        public String getName() {
            return name;
        }

        public ESCluster getEsCluster() {
            return esCluster;
        }
    }

    /**
     * One Elasticsearch cluster: its credentials plus its host list. With a null username, clients
     * are built without a credentials provider or connection-pool limits.
     */
    public static class ESCluster{
        private final String key;
        private final String number;
        private final String username;
        private final String password;

        /**
         * Ordered and mutable, and getUrls hands out this same list. The first entry's scheme
         * decides whether RestClientFactory builds an SSL context for the whole cluster.
         */
        private final List<ESConfig.URL> urls = new ArrayList<>();

        public ESCluster(String key, String number, String username, String password){
            this.key = key;
            this.number = number;
            this.username = username;
            this.password = password;
        }

        public void addURL(String schema, String host, int port){
            this.urls.add(new ESConfig.URL(schema, host, port));
        }

        public String getKey(){
            return this.key;
        }

        public String getNumber() {
            return number;
        }

        public String getUsername(){
            return this.username;
        }

        public String getPassword(){
            return this.password;
        }

        public List<ESConfig.URL> getUrls(){
            return this.urls;
        }

        /**
         * Rejects an empty list, then resolves each address's cluster_uuid through check0, which
         * throws for an unreachable address or a failed request. With one address only
         * reachability is tested. With more, each later uuid is compared against the first, so
         * three hosts returning u1, u1, u2 fail on the third.
         */
        public void check(){
            if(this.urls.isEmpty()){
                throw LogORMExceptionFactory.createWithContext("cluster:" + this.number + " address info is empty.");
            }

            if(this.urls.size() == 1) {
                check0(this.urls.get(0));
            }else{
                String clusterUUID = check0(this.urls.get(0));
                for(int i = 1; i < this.urls.size(); i++){
                    if(!clusterUUID.equals(check0(this.urls.get(i)))){
                        throw LogORMExceptionFactory.createWithContext("address list not belong to one cluster, please check es cluster.");
                    }
                }
            }
        }

        private String check0(ESConfig.URL url){
            // Builds a throwaway client for this one address, so each host is probed on its own
            // instead of being load-balanced across the list.
            RestClientBuilder builder = RestClient.builder(new HttpHost(url.getHost(), url.getPort(), url.getSchema()));
            SSLContext sslContext = null;
            // The scheme match is exact and case-sensitive: only the literal "https" gets an SSL
            // context.
            if("https".equals(url.getSchema())) {
                try {
                    SSLContextBuilder sslContextBuilder = SSLContexts.custom();
                    sslContext = sslContextBuilder.build();
                } catch (Exception e) {
                    throw new KDException(BosErrorCode.dataSource, "Create SSLContext for ES HTTPS error");
                }
            }
            // With a username, basic credentials for any host and port are attached, together with
            // the SSL context and the configured connection-pool limits.
            if (username != null) {
                final CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
                credentialsProvider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(username, password));
                final SSLContext finalSslContext = sslContext;
                builder.setHttpClientConfigCallback(rcc -> {
                    rcc.setSSLContext(finalSslContext);
                    rcc.setDefaultCredentialsProvider(credentialsProvider);
                    rcc.setMaxConnPerRoute(LogORMConfig.getMaxPerRouteConn());
                    rcc.setMaxConnTotal(LogORMConfig.getMaxTotalConn());
                    return rcc;
                });
            }
            // The timeouts are read from LogORMConfig when this client is built, so a changed
            // setting takes effect on the next probe.
            builder.setRequestConfigCallback(rcc -> {
                rcc.setConnectTimeout(LogORMConfig.getSocketTimeout());
                rcc.setSocketTimeout(LogORMConfig.getQueryTimeout());
                rcc.setConnectionRequestTimeout(LogORMConfig.getConnectionTimeout());
                return rcc;
            });
            RestClient client = builder.build();
            HttpRequest httpRequest = new HttpRequest();
            httpRequest.setClient(client);
            httpRequest.setRequestType(HttpRequest.RequestType.GET);
            httpRequest.setEndpoint("/");
            httpRequest.setContentType(HttpRequest.ContentType.JSON);
            // Sends GET / with a JSON content type. The Elasticsearch root endpoint answers with
            // cluster metadata that includes cluster_uuid.
            HttpResponse response = HttpUtils.request(httpRequest);
            // The client is closed before the response is inspected, so it is released on success,
            // on an error response and on a parse failure alike.
            try {
                client.close();
            } catch (IOException ignored) {
                // The answer is already read; this client is not used again.
            }
            if(response.isOk()){
                try {
                    // Parses the JSON body into a map. A parse failure becomes a LogORM exception
                    // naming the cluster number.
                    Map<String, Object> map = JSONUtils.cast(response.getData(), Map.class);
                    return (String)map.get("cluster_uuid");
                } catch (IOException e) {
                   throw LogORMExceptionFactory.createWithContext("check elastic cluster:" + number + " error. error msg: " + e.getMessage(), e);
                }
            }else{
                // A non-OK response is reported with the cluster number and the response's own
                // error message.
                throw LogORMExceptionFactory.createWithContext("please check elastic cluster:" + number + " config. error msg: " + response.getError().getMessage());
            }
        }
    }

    /**
     * Immutable scheme, host and port triple. The scheme string is passed unchanged to HttpHost.
     */
    public static class URL{

        private final String schema;
        private final String host;
        private final int port;

        public URL(String schema, String host, int port){
            this.schema = schema;
            this.host = host;
            this.port = port;
        }

        public String getSchema(){
            return this.schema;
        }

        public String getHost(){
            return this.host;
        }

        public int getPort(){
            return this.port;
        }
    }

    /**
     * Record for a single address and its login. A null scheme defaults to "http"; any other value
     * is kept as given.
     */
    public static class ESInfo{
        private final String address;
        private final int port;
        private final String scheme;
        private final String name;
        private final String password;
        public ESInfo(String address, int port, String scheme, String name, String password){
            if(null == scheme){
                scheme = "http";
            }
            this.address = address;
            this.port = port;
            this.scheme = scheme;
            this.name = name;
            this.password = password;
        }
        public String getAddress() {
            return address;
        }

        public int getPort() {
            return port;
        }

        public String getScheme() {
            return scheme;
        }

        public String getName() {
            return name;
        }

        public String getPassword() {
            return password;
        }
    }

}
