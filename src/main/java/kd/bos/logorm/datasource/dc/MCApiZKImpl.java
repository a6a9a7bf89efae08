/*
 * Builds ESConfig objects from a tenant's data center records and caches them. Each get0 call
 * first runs a one-time check that account numbers are unique across all tenants, then looks in
 * CACHE. On a miss, it registers an observer on "mc.tenant.<id>.data" once per tenant, which
 * evicts that tenant's entries and clears the RestClientFactory cache. It then loads every account
 * of the tenant under a per-tenant lock. get validates clusters and requires one, while
 * enableElastic skips validation and returns only the flag.
 */
package kd.bos.logorm.datasource.dc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.db.archive.MCArchive;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.encrypt.Encrypters;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.logorm.datasource.es.ESConfig;
import kd.bos.logorm.datasource.es.RestClientFactory;
import kd.bos.logorm.exception.LogORMExceptionFactory;
import kd.bos.tenant.TenantInfo;
import kd.bos.util.ConfigurationUtil;

public class MCApiZKImpl implements MCApi {
	private static final Log log = LogFactory.getLog(MCApiZKImpl.class);

	/**
	 * Keyed by "tenantId#accountId", for example "t1#a2", with "#unchecked" after it for configs
	 * loaded without the cluster check; entries for a tenant are dropped when that tenant's data
	 * changes.
	 */
	private static final Map<String, ESConfig> CACHE = new ConcurrentHashMap<>();
	/**
	 * Holds one monitor per tenant, so loads for different tenants do not block each other.
	 */
	private static final ConcurrentHashMap<String, Object> TENANT_LOCK = new ConcurrentHashMap<>();
	/**
	 * The values are placeholders; the presence of a key only records that the tenant's change
	 * observer is registered, and computeIfAbsent makes that happen at most once per tenant.
	 */
	private static final ConcurrentHashMap<String, Object> TENANT_UPDATE = new ConcurrentHashMap<>();

	private static final MCApiZKImpl INSTANCE = new MCApiZKImpl();

	public static MCApiZKImpl getINSTANCE() {
		return INSTANCE;
	}

	@Override
	public ESConfig get(String tenantId, String accountId) {
		ESConfig config = get0(tenantId, accountId, true);
		// Configs for accounts with Elasticsearch disabled are built with a null cluster, so such
		// accounts fail here just like unknown ones.
		if (config == null || config.getCluster() == null) {
			throw new KDException(BosErrorCode.dataSource,
					new Object[]{String.format("Unknown ElasticSearch data source, rc:%s#%s.", tenantId, accountId)});
		}
		return config;
	}

	private boolean checkAccountNumberTag = false;

	/**
	 * Remembers a failed duplicate check so that every later call rethrows the same exception
	 * without rescanning.
	 */
	private RuntimeException checkException = null;

	private void checkAccountNumber() {
		// This fast path runs without locking; only the first successful scan sets the tag.
		if (checkException != null) {
			throw checkException;
		}
		if (checkAccountNumberTag) {
			return;
		}
		this.checkAccountNumber0();
	}

	private synchronized void checkAccountNumber0() {
		// 多个线程并发进来的时候，这一次判断可以避免状态检查
		if (checkAccountNumberTag) {
			return;
		}
		List<TenantInfo> tenantInfoList = null;
		try {
			tenantInfoList = AccountUtils.getAllTenantsByCurrentEnv();
		}
		catch (Exception ignored) {
			// The tag stays false, so the next lookup retries the whole scan.
			return;
		}

		Set<String> accountSet = new HashSet<>();
		for (TenantInfo tenantInfo : tenantInfoList) {
			List<Map> dcs = MCArchive.__getAllDCInfo(tenantInfo.getId());
			if (dcs == null) {
				continue;
			}
			for (Map dc : dcs) {
				// Trimming and lowercasing make " ABC" and "abc" count as duplicates, even when
				// they belong to different tenants.
				String accountNumber = ((String) dc.get("datacenternumber")).trim();
				String schema = accountNumber.toLowerCase(Locale.ENGLISH);
				if (accountSet.contains(schema)) {
					checkException = LogORMExceptionFactory.createWithContext("duplicate account number: " + accountNumber);
					throw checkException;
				}
				accountSet.add(schema);
			}
		}

		checkAccountNumberTag = true;
	}

	private ESConfig get0(String tenantId, String accountId, boolean check) {
		checkAccountNumber();
		String unchecked = check ? "" : "#unchecked";
		String key = String.format("%s#%s", tenantId, accountId) + unchecked;
		// ConcurrentHashMap holds no null values, so a hit here is always a loaded config.
		if (CACHE.containsKey(key)) {
			return CACHE.get(key);
		}
		TENANT_UPDATE.computeIfAbsent(tenantId, k -> {
			ConfigurationUtil.observeString(String.format("mc.tenant.%s.data", tenantId), null, value -> {
				List<String> clearKey = new ArrayList<>(CACHE.size());
				for (String cachedKey: CACHE.keySet()) {
					// Matching on the tenant id plus '#' keeps a change to "t1" from evicting
					// "t10#..." entries.
					if (cachedKey != null && cachedKey.startsWith(k + '#')) {
						clearKey.add(cachedKey);
					}
				}
				for (String cachedKey: clearKey) {
					CACHE.remove(cachedKey);
				}
				RestClientFactory.clearCache();
			});
			return new Object();
		});

		Object lock = TENANT_LOCK.computeIfAbsent(tenantId, k -> new Object());
		synchronized (lock) {
			// Checked again under the lock so that threads racing on the same tenant load it only
			// once.
			ESConfig config = CACHE.get(key);
			if (config != null) {
				return config;
			}
			List<ESConfig> configs = getByTenantId(tenantId, check);

			for (ESConfig c : configs) {
				// Every account of the tenant is cached under the same suffix, so a single load
				// serves later lookups for the other accounts.
				CACHE.put(String.format("%s#%s", c.getTenantId(), c.getAccountId()) + unchecked, c);
			}
			// Returns null when the account is not among the tenant's records; both public callers
			// turn that into an exception.
			return CACHE.get(key);
		}
	}

	private List<ESConfig> getByTenantId(String tenantId, boolean check) {
		List<Map> dcs = MCArchive.__getAllDCInfo(tenantId);
		if (dcs == null) {
			throw new KDException(BosErrorCode.dataSource,
					new Object[]{String.format("Get tenant data center info not exist, tenantId: %s.", tenantId)});
		}
		List<ESConfig> configs = new ArrayList<>(dcs.size());
		for (Map dc : dcs) {
			String accountNumber = (String) dc.get("datacenternumber");
			String accountId = (String) dc.get("datacenterid");

			accountNumber = accountNumber.trim();
			accountId = accountId.trim();

			boolean enableElastic;
			try {
				// A missing flag means disabled, while a value that is not a Boolean fails the
				// cast and is reported here.
				enableElastic = Objects.isNull(dc.get("isEslogEnable")) ? false : (boolean) dc.get("isEslogEnable");
			}
			catch (Exception ex) {
				log.error("MC config error: isEslogEnable not found.");
				throw LogORMExceptionFactory.createWithContext("MC config error: isEslogEnable not found.", ex);
			}

			String schema = accountNumber.toLowerCase(Locale.ENGLISH);

			ESConfig config;
			if (!enableElastic) {
				config = new ESConfig(schema, null, null, tenantId, accountId, false);
			}
			else {
				@SuppressWarnings("unchecked")
				Map<String, Object> esDatasourceConfig = Objects.isNull(dc.get("esCluster")) ? null
						: (Map<String, Object>) dc.get("esCluster");
				ESConfig.ESCluster cluster = parseConfig(esDatasourceConfig, check);
				List<Map<String, Object>> archiveConfig = Objects.isNull(dc.get("esArchiveCluster")) ? null
						: (List<Map<String, Object>>) dc.get("esArchiveCluster");
				// Archive keys are lowercased, so lookups must use lowercase keys.
				Map<String, ESConfig.ArchiveESInfo> archiveInfo = new HashMap<>(8);
				if (archiveConfig != null && !archiveConfig.isEmpty()) {
					archiveInfo = new HashMap<>(archiveConfig.size());
					for (Map<String, Object> item : archiveConfig) {
						String archiveKey = (String) item.get("key");
						String archiveName = (String) item.get("name");
						@SuppressWarnings("unchecked")
						Map<String, Object> archiveClusterConfig = (Map<String, Object>) item.get("esCluster");
						ESConfig.ESCluster archiveCluster = parseConfig(archiveClusterConfig, check);
						archiveInfo.put(archiveKey.toLowerCase(),
								new ESConfig.ArchiveESInfo(archiveKey, archiveName, archiveCluster));
					}
				}
				config = new ESConfig(schema, cluster, archiveInfo, tenantId, accountId, enableElastic);
			}
			configs.add(config);
		}
		return configs;
	}

	@SuppressWarnings("unchecked")
	private ESConfig.ESCluster parseConfig(Map<String, Object> config, boolean check) {
		// Returning null here gives an enabled account no cluster, which get rejects.
		if (config == null || config.isEmpty()) {
			return null;
		}

		String name = (String) config.get("name");
		String number = (String) config.get("number");

		String username = (String) config.get("username");
		String password = Encrypters.decode((String) config.get("passwd"));
		List<Map<String, Object>> urls = (List<Map<String, Object>>) config.get("urls");

		ESConfig.ESCluster cluster = new ESConfig.ESCluster(name, number, username, password);

		if (urls != null && urls.size() > 0) {
			for (Map<String, Object> url : urls) {
				// The port must be stored as an Integer, or this cast throws.
				cluster.addURL((String) url.get("schema"), (String) url.get("ip"), (Integer) url.get("port"));
			}
		}
		// Only the get path validates the cluster; enableElastic loads with check false.
		if (check) {
			cluster.check();
		}
		return cluster;
	}

	@Override
	public boolean enableElastic(String tenantId, String accountId) {
		// Reads the "#unchecked" entries, which are kept apart from get's validated entries, so an
		// unchecked config never satisfies get.
		ESConfig config = get0(tenantId, accountId, false);
		if (config == null) {
			throw new KDException(BosErrorCode.dataSource, new Object[]{String.format("Unknown datasource, rc:%s#%s.", tenantId, accountId)});
		}
		return config.isEnableElastic();
	}

}
