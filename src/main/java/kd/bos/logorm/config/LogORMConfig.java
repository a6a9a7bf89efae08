/*
 * Holds the logorm settings as static fields with built-in defaults, and the static initializer
 * registers an observer for each one so that configuration changes overwrite the field at runtime.
 * The getters simply return whatever value is current, so callers see updates without restarting.
 * The time zone is kept both as a string and as a parsed ZoneId, and the observer updates both.
 * The class has no instances.
 */
package kd.bos.logorm.config;

import java.time.ZoneId;

import kd.bos.util.ConfigurationUtil;

public class LogORMConfig {
	private static String timeZone = "Asia/Shanghai";
	/**
	 * Parsed once from the default string when the class loads; after that, only the time zone
	 * observer changes it.
	 */
	private static ZoneId timeZoneId = ZoneId.of(timeZone);
	private static int fetchSize = 10000;
	private static int maxPerRouteConn = 10;
	private static int maxTotalConn = 100;
	private static int socketTimeout = 5000;
	private static int queryTimeout = 300000;
	private static int connectionTimeout = 60000;
	private static int maxLikeValueLength = 500;
	private static int shardsNumber = 5;
	private static int replicasNumber = 1;
	private static int batchSplitCount = 10000;

	private static boolean logElasticRequest = true;
	private static boolean logElasticRequestRequestBody = false;
	private static boolean logElasticRequestResponseBody = false;
	private static boolean logElasticRequestHost = false;
	private static boolean useServerTranslateFilter = true;
	private static boolean traceSlowQueryStack = false;
	private static boolean enableOptimization = true;
	private static boolean optimizationSetNowAsEnd = true;

	/**
	 * 观察配置
	 */
	static {
		// Each observe call passes the field's current value as its default, so the field
		// initializers above must run first; static initializers run in textual order, which
		// guarantees this.
		ConfigurationUtil.observeString("logorm.time_zone", timeZone, value -> {
			timeZone = value;
			try {
				// ZoneId.of throws for an unknown zone id, and the exception is swallowed, so
				// timeZoneId keeps the last value that parsed.
				timeZoneId = ZoneId.of(timeZone);
			} catch (Exception ignored) {

			}
		});
		ConfigurationUtil.observeInteger("logorm.fetch_size", fetchSize, value -> fetchSize = value);
		ConfigurationUtil.observeInteger("logorm.query_timeout", queryTimeout, value -> queryTimeout = value);
		ConfigurationUtil.observeInteger("logorm.socket_timeout", socketTimeout, value -> socketTimeout = value);
		ConfigurationUtil.observeInteger("logorm.connection_timeout", connectionTimeout, value -> connectionTimeout = value);
		ConfigurationUtil.observeInteger("logorm.max_total_conn", maxTotalConn, value -> maxTotalConn = value);
		ConfigurationUtil.observeInteger("logorm.max_per_route_conn", maxPerRouteConn, value -> maxPerRouteConn = value);
		ConfigurationUtil.observeInteger("logorm.max_like_value_length", maxLikeValueLength, value -> maxLikeValueLength = value);
		ConfigurationUtil.observeInteger("logorm.shards_number", shardsNumber, value -> shardsNumber = value);
		ConfigurationUtil.observeInteger("logorm.replicas_number", replicasNumber, value -> replicasNumber = value);
		ConfigurationUtil.observeInteger("logorm.batch_split_count", batchSplitCount, value -> batchSplitCount = value);

		ConfigurationUtil.observeBoolean("logorm.request.log.enable", logElasticRequest, value -> logElasticRequest = value);
		ConfigurationUtil.observeBoolean("logorm.request.log.request_body", logElasticRequestRequestBody, value -> logElasticRequestRequestBody = value);
		ConfigurationUtil.observeBoolean("logorm.request.log.response_body", logElasticRequestResponseBody, value -> logElasticRequestResponseBody = value);
		ConfigurationUtil.observeBoolean("logorm.request.log.host", logElasticRequestHost, value -> logElasticRequestHost = value);
		ConfigurationUtil.observeBoolean("logorm.use_server_translate_filter", useServerTranslateFilter, value -> useServerTranslateFilter = value);
		ConfigurationUtil.observeBoolean("logorm.trace_slow_query_stack", traceSlowQueryStack, value -> traceSlowQueryStack = value);

		ConfigurationUtil.observeBoolean("logorm.optimization.enable", enableOptimization, value -> enableOptimization = value);
		ConfigurationUtil.observeBoolean("logorm.optimization.set_now_as_end", optimizationSetNowAsEnd, value -> optimizationSetNowAsEnd = value);
	}

	/**
	 * All access is static, so the constructor is hidden.
	 */
	private LogORMConfig() {
	}

	public static String getTimeZone() {
		return timeZone;
	}

	public static int getFetchSize() {
		return fetchSize;
	}

	public static int getQueryTimeout() {
		return queryTimeout;
	}

	public static boolean isLogElasticRequest() {
		return logElasticRequest;
	}

	public static boolean isLogElasticRequestRequestBody() {
		return logElasticRequestRequestBody;
	}

	public static boolean isLogElasticRequestResponseBody() {
		return logElasticRequestResponseBody;
	}

	public static boolean isLogElasticRequestHost() {
		return logElasticRequestHost;
	}

	public static int getMaxPerRouteConn() {
		return maxPerRouteConn;
	}

	public static int getMaxTotalConn() {
		return maxTotalConn;
	}

	public static int getSocketTimeout() {
		return socketTimeout;
	}

	public static int getConnectionTimeout() {
		return connectionTimeout;
	}

	public static int getMaxLikeValueLength() {
		return maxLikeValueLength;
	}

	public static ZoneId getTimeZoneId() {
		return timeZoneId;
	}

	public static boolean isUseServerTranslateFilter() {
		return useServerTranslateFilter;
	}

	public static int getShardsNumber() {
		return shardsNumber;
	}

	public static int getReplicasNumber() {
		return replicasNumber;
	}

	public static int getBatchSplitCount() {
		return batchSplitCount;
	}

	public static boolean isTraceSlowQueryStack() {
		return traceSlowQueryStack;
	}

	public static boolean isEnableOptimization() {
		return enableOptimization;
	}

	public static boolean isOptimizationSetNowAsEnd() {
		return optimizationSetNowAsEnd;
	}
}
