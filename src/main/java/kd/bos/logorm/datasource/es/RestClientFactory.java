/*
 * Creates and caches Elasticsearch REST clients per tenant and account, with one pool for ordinary
 * log access and one for archive routes. getClient reads the thread's archive route to choose the
 * pool and key. On a cache miss it loads the account's ESConfig through MCApi and turns the chosen
 * cluster into a client plus a prefixed schema name via config2DataSource. clearCache drops every
 * cached client and closes them on a background task. invalidDataSource drops one account's
 * clients from both pools, so the next getClient rebuilds them from fresh configuration.
 */
package kd.bos.logorm.datasource.es;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.SSLContext;

import kd.bos.db.archive.ArchiveRoute;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logorm.client.es.IndexExistManager;
import kd.bos.logorm.config.LogORMConfig;
import kd.bos.logorm.datasource.dc.MCApi;
import kd.bos.threads.ThreadPools;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.ssl.SSLContexts;
import org.elasticsearch.client.NodeSelector;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;

/*
 * es client create factory
**/
public class RestClientFactory {

    /**
     * Prefix for ordinary schemas: schema "abc" becomes "log-abc".
     */
    public final static String SCHEMA_PREFIX = "log-";

    /**
     * Archive schemas add "archive-" and a route suffix, so "abc" with suffix "$s" becomes
     * "log-archive-abc-$s".
     */
    public final static String ARCHIVE_SCHEMA_PREFIX = SCHEMA_PREFIX + "archive-";

    /**
     * Keyed "tenant#account". ARCHIVE_POOL keys add "#routeKey", so one account can hold one
     * archive client per route.
     */
    private static final Map<String, ESDataSource> POOL = new ConcurrentHashMap<>();

    private static final Map<String, ESDataSource> ARCHIVE_POOL = new ConcurrentHashMap<>();

    /**
     * One lock per tenant#account, created on demand and kept, so concurrent invalidations of the
     * same account collapse into one.
     */
    private static final Map<String, ReentrantLock> invalidDataSourceLock = new ConcurrentHashMap<>();

    private RestClientFactory(){}

    /**
     * computeIfAbsent builds at most one client per key. If creation throws, nothing is cached and
     * the exception reaches the caller, so the next call retries.
     */
    public static ESDataSource getClient(String tenantId, String accountId){
        boolean notArchiveRequest = isNotArchiveRequest();
        String key = getKey(notArchiveRequest, tenantId, accountId);
        if(notArchiveRequest){
            return POOL.computeIfAbsent(key, k -> getClient0(tenantId, accountId));
        }
        return ARCHIVE_POOL.computeIfAbsent(key, k -> getClient0(tenantId, accountId, getCurrentArchiveRouteKey()));
    }

    private static String getKey(boolean notArchiveRequest, String tenantId, String accountId){
        return notArchiveRequest ? String.format("%s#%s", tenantId, accountId) : String.format("%s#%s#%s", tenantId, accountId, getCurrentArchiveRouteKey());
    }

    /**
     * A thread with no archive route, or whose "log" route maps back to "log" in any letter case,
     * uses the ordinary pool. Any other mapped value selects an archive client.
     */
    private static boolean isNotArchiveRequest(){
        if(ArchiveRoute.get() == null){
            return true;
        }
        return "log".equalsIgnoreCase(getCurrentArchiveRouteKey());
    }

    private static String getCurrentArchiveRouteKey(){
        return ArchiveRoute.getMapRoute("log");
    }

    /**
     * Every address of the cluster goes into one client, which spreads requests across them. Only
     * the first address's scheme is checked for https.
     */
    private static ESDataSource config2DataSource(ESConfig.ESCluster esCluster, String schema, boolean archive, String logicArchiveKey){
        String name = esCluster.getUsername();
        String password = esCluster.getPassword();
        HttpHost[] httpHosts = new HttpHost[esCluster.getUrls().size()];
        for(int i = 0; i < esCluster.getUrls().size(); i++){
            httpHosts[i] = createHttpHost(esCluster.getUrls().get(i));
        }
        RestClientBuilder builder = RestClient.builder(httpHosts);
        SSLContext sslContext = null;
        if("https".equals(httpHosts[0].getSchemeName())) {
            try {
                SSLContextBuilder sslContextBuilder = SSLContexts.custom();
                sslContext = sslContextBuilder.build();
            } catch (Exception e) {
                throw new KDException(BosErrorCode.dataSource, "Create SSLContext for ES HTTPS error");
            }
        }
        if (name != null) {
            final CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
            credentialsProvider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(name, password));
            final SSLContext finalSslContext = sslContext;
            builder.setHttpClientConfigCallback(
                    rcc -> {
                        rcc.setDefaultCredentialsProvider(credentialsProvider);
                        rcc.setSSLContext(finalSslContext);
                        /*
                         * 每路由的最大连接数
                         */
                        rcc.setMaxConnPerRoute(LogORMConfig.getMaxPerRouteConn());
                        /*
                         * 最大链接总数
                         */
                        rcc.setMaxConnTotal(LogORMConfig.getMaxTotalConn());
                        return rcc;
                    }
            );
        }
        // Requests are not sent to nodes known to be dedicated masters.
        builder.setNodeSelector(NodeSelector.SKIP_DEDICATED_MASTERS);
        builder.setRequestConfigCallback(rcc -> {
            rcc.setConnectTimeout(LogORMConfig.getSocketTimeout());
            rcc.setSocketTimeout(LogORMConfig.getQueryTimeout());
            rcc.setConnectionRequestTimeout(LogORMConfig.getConnectionTimeout());
            return rcc;
        });
        // The schema parameter is reassigned to the final index schema. Archive names also carry
        // the logic suffix, which begins with '$'.
        if(!archive) {
            schema = SCHEMA_PREFIX + schema;
        }else{
            schema = ARCHIVE_SCHEMA_PREFIX + schema + '-' + logicArchiveKey;
        }
        return new ESDataSource(builder.build(), schema, archive, esCluster);
    }

    private static ESDataSource getClient0(String tenantId, String accountId){
        // Configuration is fetched fresh on each cache miss. A missing cluster or an empty address
        // list aborts with a data source error naming tenant#account.
        ESConfig esConfig = MCApi.create().get(tenantId, accountId);
        ESConfig.ESCluster esCluster = esConfig.getCluster();
        if(esCluster == null || esCluster.getUrls().isEmpty()){
            throw new KDException(BosErrorCode.dataSource, String.format("Not found ElasticSearch data source,rc:%s#%s", tenantId, accountId));
        }
        return config2DataSource(esCluster, esConfig.getSchema(), false, null);
    }

    private static ESDataSource getClient0(String tenantId, String accountId, String archiveRouteKey){
        ESConfig esConfig = MCApi.create().get(tenantId, accountId);
        Map<String, ESConfig.ArchiveESInfo> archiveMap = esConfig.getArchiveHostInfo();
        if(archiveMap.isEmpty()){
            throw new KDException(BosErrorCode.dataSource, String.format("Archive route dataSource not found,rc:%s#%s", tenantId, accountId));
        }
        // The route key is split at its first '$': "k1$s" selects archive entry "k1" and keeps
        // "$s", dollar sign included, as the schema suffix.
        int suffixStart = archiveRouteKey.indexOf("$");
        String realArchiveKey = archiveRouteKey.substring(0, suffixStart);
        String logicSuffix = archiveRouteKey.substring(suffixStart);
        ESConfig.ESCluster esCluster = archiveMap.get(realArchiveKey).getEsCluster();
        if(esCluster == null || esCluster.getUrls().isEmpty()){
            throw new KDException(BosErrorCode.dataSource, String.format("Not found elastic archive data source,rc:%s#%s", tenantId, accountId));
        }

        return config2DataSource(esCluster, esConfig.getSchema(), true, logicSuffix);
    }

    private static HttpHost createHttpHost(ESConfig.URL url){
        return new HttpHost(url.getHost(), url.getPort(), url.getSchema());
    }

    /**
     * The clients are copied into a set before both pools are cleared. Callers can then rebuild
     * fresh clients at once, while the old ones are closed on a one-off background task instead of
     * on the calling thread. IndexExistManager's cache is cleared alongside the pools.
     */
    public static void clearCache(){
        Set<ESDataSource> destroy = new HashSet<>();
        destroy.addAll(POOL.values());
        destroy.addAll(ARCHIVE_POOL.values());
        IndexExistManager.clearIndexExistCache();
        POOL.clear();
        ARCHIVE_POOL.clear();
        IndexExistManager.clearIndexExistCache();
        ThreadPools.executeOnce("LogORM-CloseDataSource", () -> {
            for(ESDataSource esDataSource : destroy){
                closeDataSource(esDataSource);
            }
        });
    }

    public static void invalidDataSource(String tenantId, String accountId){
        ReentrantLock lock = invalidDataSourceLock.computeIfAbsent(String.format("%s#%s", tenantId, accountId), k -> new ReentrantLock());
        // tryLock does not wait. If another thread is already invalidating this account, this call
        // returns at once and leaves the work to that thread.
        boolean locked = lock.tryLock();
        if(!locked){
            return;
        }
        try {
            // The ordinary key is always "tenant#account", whatever route the calling thread has.
            String key = getKey(true, tenantId, accountId);
            ESDataSource ds = POOL.remove(key);
            closeDataSource(ds);
            // Archive clients are keyed by route as well, so the account's client of every route is
            // dropped, whatever route this thread has.
            String archivePrefix = key + '#';
            for (String archiveKey : ARCHIVE_POOL.keySet()) {
                if (archiveKey.startsWith(archivePrefix)) {
                    closeDataSource(ARCHIVE_POOL.remove(archiveKey));
                }
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Tolerates null, since removing an absent key from either pool returns null.
     */
    private static void closeDataSource(ESDataSource dataSource){
        if(dataSource != null){
            dataSource.close();
        }
    }
}
