/*
 * Bundles per-request settings: the fetch size, a debug flag and logger, the index slice strategy,
 * the time zone and the metadata provider.
 */
package kd.bos.logorm.request;

import java.util.TimeZone;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.logorm.client.es.IndexSliceStrategy;
import kd.bos.logorm.config.LogORMConfig;
import kd.bos.logorm.impl.DataEntityMetaProvider;

/**
 * Request 上下文
 */
public class RequestContext {

    /**
     * TimeZone
     */
    private TimeZone timeZone;

    /**
     * fetchSize 批量大小
     */
    private int fetchSize = 5000;

    /**
     * 是否开启Debug
     */
    private boolean debug = false;

    /**
     * debug 日志
     */
    private final Log debugLog;

    /**
     * 索引分片策略
     */
    private final IndexSliceStrategy.Strategy sliceStrategy = IndexSliceStrategy.Strategy.DAY;

    /**
     * DataEntityMetaProvider
     */
    private final DataEntityMetaProvider dataEntityMetaProvider;

    public RequestContext(DataEntityMetaProvider dataEntityMetaProvider) {
        // Replaces the 5000 initializer with the configured value for every instance, so 5000
        // never takes effect.
        fetchSize = LogORMConfig.getFetchSize();
        // The logger is looked up by a fixed name rather than by class.
        this.debugLog = LogFactory.getLog("LogORM-DEBUG");
        // Captured once; a later change to the JVM default zone is not seen by this context.
        this.timeZone = TimeZone.getDefault();
        this.dataEntityMetaProvider = dataEntityMetaProvider;
    }

    public int getFetchSize() {
        return fetchSize;
    }

    /**
     * No member of this class assigns debug, so this returns false.
     */
    public boolean isDebug() {
        return debug;
    }

    public Log getDebugLog() {
        return debugLog;
    }

    public IndexSliceStrategy.Strategy getSliceStrategy() {
        return sliceStrategy;
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }

    public DataEntityMetaProvider getDataEntityMetaProvider() {
        return dataEntityMetaProvider;
    }
}
