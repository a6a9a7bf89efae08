/*
 * Executes log queries, batch saves and deletes against the search data source of the current
 * tenant and account, both taken from RequestContextInfo. Each method resolves that data source,
 * makes sure the target index mapping exists where needed, then runs the matching action object
 * and returns its response. Saves and deletes are refused on archive data sources. Failures are
 * turned into LogORMException through wrapperException.
 */
package kd.bos.logorm.client;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.bundle.BosRes;
import kd.bos.db.RequestContextInfo;
import kd.bos.logorm.client.es.BatchSaveAction;
import kd.bos.logorm.client.es.DeleteAction;
import kd.bos.logorm.client.es.ESQueryCompletionResponse;
import kd.bos.logorm.client.es.IndexExistManager;
import kd.bos.logorm.client.es.QueryAction;
import kd.bos.logorm.datasource.es.ESDataSource;
import kd.bos.logorm.datasource.es.RestClientFactory;
import kd.bos.logorm.exception.LogORMException;
import kd.bos.logorm.exception.LogORMExceptionFactory;
import kd.bos.logorm.exception.es.CharacterNotSupportedException;
import kd.bos.logorm.exception.es.IndexNotFoundException;
import kd.bos.logorm.exception.es.SqlParseException;
import kd.bos.logorm.request.BatchSaveRequest;
import kd.bos.logorm.request.DeleteRequest;
import kd.bos.logorm.request.QueryRequest;
import kd.bos.logorm.request.RequestContext;

public class ElasticSearchClient implements Client {

	@Override
	public QueryCompletionResponse query(RequestContext context, QueryRequest request) {
		RequestContextInfo rc = RequestContextInfo.get();
		String tenantId = rc.getTenantId();
		String accountId = rc.getAccountId();
		ESDataSource datasource = RestClientFactory.getClient(tenantId, accountId);

		try {
			return new QueryAction(context, datasource, request, tenantId, accountId).execute();
		} catch (IndexNotFoundException ex) {
			if (!datasource.isArchive()) {
				// 创建索引
				IndexExistManager.asyncCreateMappingIfNotExist(context, datasource, tenantId, accountId,
						request.getTable(), request.getEntityName(), new Date());
			}
			ESQueryCompletionResponse rs = ESQueryCompletionResponse.emptyResult(request.getEntityName(), context,
					request, tenantId, accountId);
			DataSet ds = Algo.create("LogORM").createDataSet(rs.getRowResult(), rs.getRowMeta());
			return new QueryCompletionResponse(ds);
		} catch (Exception ex) {
			throw wrapperException(ex);
		}
	}

	@Override
	public BulkResponse bulk(RequestContext context, BatchSaveRequest request) {
		RequestContextInfo rc = RequestContextInfo.get();
		String tenantId = rc.getTenantId();
		String accountId = rc.getAccountId();
		ESDataSource datasource = RestClientFactory.getClient(tenantId, accountId);
		// 同一批次写入的数据，时间可能跨天
		Set<Date> dates = new HashSet<>(request.getOptDate());
		// The archive check comes before any mapping is created, so a rejected save leaves the
		// data source untouched.
		if (datasource.isArchive()) {
			throw LogORMExceptionFactory.createWithContext("Can not save data in archive datasource.");
		}
		// Runs one mapping check per distinct date. These calls sit outside the try, so their
		// exceptions are not passed through wrapperException.
		dates.forEach(date -> {
			// 创建索引
			IndexExistManager.createMappingIfNotExist(context, datasource, tenantId, accountId, request.getTable(),
					request.getEntityName(), date);
		});
		try {
			return new BatchSaveAction(context, datasource, request, tenantId, accountId).execute();
		} catch(Exception ex) {
			throw wrapperException(ex);
		}
	}

	@Override
	public DeleteByQueryResponse delete(RequestContext context, DeleteRequest request) {
		RequestContextInfo rc = RequestContextInfo.get();
		String tenantId = rc.getTenantId();
		String accountId = rc.getAccountId();
		ESDataSource datasource = RestClientFactory.getClient(tenantId, accountId);
		if (datasource.isArchive()) {
			throw LogORMExceptionFactory.createWithContext("Can not delete data in archive datasource.");
		}
		// Deletes check the mapping for the current date only.
		IndexExistManager.createMappingIfNotExist(context, datasource, tenantId, accountId, request.getTable(),
				request.getEntityName(), new Date());
		try {
			return new DeleteAction(context, datasource, request, tenantId, accountId).execute();
		} catch (Exception ex) {
			throw wrapperException(ex);
		}
	}

	/**
	 * Existing LogORMException instances pass through unchanged; unsupported-character and SQL
	 * parse failures become warnings with localized messages; anything else is wrapped with its
	 * message and cause. Returning rather than throwing lets callers write throw
	 * wrapperException(ex).
	 */
	private LogORMException wrapperException(Throwable throwable) throws LogORMException {
		if (throwable instanceof LogORMException) {
			return (LogORMException) throwable;
		} else if (throwable instanceof CharacterNotSupportedException) {
			return LogORMExceptionFactory.createWarn(BosRes.get("bos-logormengine", "UnsupportedParam", "不支持搜索特殊字符：{0}。", "*"));
		} else if (throwable instanceof SqlParseException) {
			return LogORMExceptionFactory.createWarn(BosRes.get("bos-logormengine", "SQLGrammarError", "SQL语法错误。"));
		}
		return LogORMExceptionFactory.createWithContext(throwable.getMessage(), throwable);
	}
}
