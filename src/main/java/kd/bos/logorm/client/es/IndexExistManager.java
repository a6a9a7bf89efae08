/*
 * Makes sure the Elasticsearch mapping for a table's index slice exists, creating it when needed.
 * A static map holds one AtomicBoolean per tenant, account and slice name. That flag is both the
 * cached "exists" result and the lock that keeps threads from creating the same mapping at once.
 * An existence check runs first; only when it throws are the mapping created and the index
 * flushed, with retries.
 */
package kd.bos.logorm.client.es;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.logorm.datasource.es.ESDataSource;
import kd.bos.logorm.exception.LogORMExceptionFactory;
import kd.bos.logorm.request.RequestContext;
import kd.bos.threads.ThreadPools;

public class IndexExistManager {

    private static final Log log = LogFactory.getLog("LogORM");

    /**
     * The key has the form tenant#account#slice. Entries stay until clearIndexExistCache, and a
     * flag set to true is never reset.
     */
    private static final Map<String, AtomicBoolean> INDEX_EXIST_LOCK = new ConcurrentHashMap<>();

    private IndexExistManager(){}

    public static void asyncCreateMappingIfNotExist(RequestContext context, ESDataSource ds, String tenantId, String accountId, String tableName, String entityName, Date date){
        // Hands the synchronous method to ThreadPools.executeOnce as a task whose name is built
        // from entityName.
        ThreadPools.executeOnce("LogORM-CreateMappingRequest-"+entityName, () -> IndexExistManager.createMappingIfNotExist(context, ds, tenantId, accountId, tableName, entityName, date));
    }

    public static void createMappingIfNotExist(RequestContext context, ESDataSource ds, String tenantId, String accountId, String tableName, String entityName, Date date){
        // A table named t_isv_1, in any letter case, is skipped with only a warning, and no
        // mapping is created.
        if ("t_isv_1".equalsIgnoreCase(tableName)) {
            log.warn("Create elastic mapping fail,the table name is default value:t_isv_1");
            return;
        }
        IndexExistAction indexExistRequest = new IndexExistAction(context, ds, tenantId, accountId, tableName, date);
        // Because the slice name is part of the key, each new slice (each month under monthly
        // slicing, for example) gets its own flag and one fresh check.
        AtomicBoolean mappingExist = INDEX_EXIST_LOCK.computeIfAbsent( createKey(tenantId, accountId, indexExistRequest.getSliceTableName()), k -> new AtomicBoolean(false));
        // Fast path without locking; the flag is checked again once the lock is held.
        if (mappingExist.get()) {
            return;
        }
        createMappingIfNotExist0(mappingExist, indexExistRequest, context, ds, tenantId, accountId, entityName, 0, date);
    }

    private static void createMappingIfNotExist0(AtomicBoolean mappingExist, IndexExistAction indexExistAction, RequestContext context, ESDataSource ds, String tenantId, String accountId, String entityName, int retryCount,  Date date) {
        // Threads for the same key take turns here; a later one finds the flag already true and
        // returns without sending a request.
        synchronized (mappingExist) {
            if (mappingExist.get()) {
                return;
            }
            try {
                // A completed existence request is taken as proof that the mapping exists; any
                // exception, whatever its cause, leads to creation.
                indexExistAction.execute();
                mappingExist.set(true);
            } catch (Exception ex) {
                CreateMappingAction createMappingRequest = new CreateMappingAction(context, ds, tenantId, accountId, entityName, date);
                try {
                    createMappingRequest.execute();
                    // The flush runs only after creation succeeds, and the flag is set only after
                    // both succeed.
                    FlushIndexAction flushIndexAction = new FlushIndexAction(context, ds, tenantId, accountId, entityName, date);
                    flushIndexAction.execute();
                    mappingExist.set(true);
                } catch (Exception createMappingEx) {
                    log.warn("Try to create mapping error,retry count:" + retryCount + ": " + createMappingEx.getMessage(), createMappingEx);
                    // The retry count runs from 0 to 5, so creation is tried at most six times
                    // before the last error is rethrown. Each retry repeats the existence check
                    // first.
                    if (retryCount >= 5) {
                        throw LogORMExceptionFactory.createWithContext("Try to create mapping error: " + createMappingEx.getMessage(), createMappingEx);
                    }
                    retryCount++;
                    // The recursive call re-enters the monitor this thread already holds, which
                    // Java's intrinsic locks allow.
                    IndexExistManager.createMappingIfNotExist0(mappingExist, indexExistAction, context, ds, tenantId, accountId, entityName, retryCount, date);
                }
            }
        }
    }

    private static String createKey(String tenantId, String accountId, String tableName){
        return String.format("%s#%s#%s",tenantId, accountId, tableName);
    }

    public static void clearIndexExistCache() {
        // Dropping all flags makes the next call for every key ask the server again.
        INDEX_EXIST_LOCK.clear();
    }



}
