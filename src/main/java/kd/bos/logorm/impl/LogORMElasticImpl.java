/*
 * Runs log entity operations through the Client from ClientProvider, building request objects from
 * entity metadata on every call. Insert, update and save go through batchSplitExecute, which cuts
 * large lists into slices of the configured size and merges the bulk responses of the slices.
 * Delete sends a delete-by-query. Query, queryDataSet and count build a QueryRequest and read the
 * DataSet the client returns. Queries sort by the preset sort property in descending order, and
 * the query builder is told whether the client is an ElasticSearchClient.
 */
package kd.bos.logorm.impl;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logorm.client.BulkResponse;
import kd.bos.logorm.client.Client;
import kd.bos.logorm.client.DeleteByQueryResponse;
import kd.bos.logorm.client.ElasticSearchClient;
import kd.bos.logorm.client.QueryCompletionResponse;
import kd.bos.logorm.config.LogORMConfig;
import kd.bos.logorm.request.BatchSaveRequest;
import kd.bos.logorm.request.DeleteRequest;
import kd.bos.logorm.request.QueryRequest;
import kd.bos.logorm.request.RequestContext;
import kd.bos.logorm.utils.PresetPropertyUtils;
import kd.bos.orm.query.QFilter;

public class LogORMElasticImpl extends LogORMStandardImpl {
    private final Client client = new ClientProvider().get();
    private final DataEntityMetaProvider dataEntityMetaProvider = DataEntityMetaProvider.create();

    @Override
    public long[] insert0(List<DynamicObject> objects) {
        // Empty input returns an empty id array without calling the client.
        if (objects.isEmpty()) {
            return new long[0];
        }

        BulkResponse response = batchSplitExecute(objects, BatchSaveRequest.Operator.INSERT);
        return response.getIds();
    }

    /**
     * 批量保存
     */
    private BulkResponse save(List<DynamicObject> objects, BatchSaveRequest.Operator operator) {
        // Every call builds its own request and context, so the slices of one batch are sent as
        // independent bulk requests; if a later slice throws, the earlier slices have already been
        // sent.
        BatchSaveRequest request = new BatchSaveActionBuilder(objects, operator, dataEntityMetaProvider).build();
        RequestContext context = new RequestContext(dataEntityMetaProvider);
        return client.bulk(context, request);
    }

    private BulkResponse batchSplitExecute(List<DynamicObject> objects, BatchSaveRequest.Operator operator) {
        int objectSize = objects.size();
        int batchCount = LogORMConfig.getBatchSplitCount();
        // A list no longer than the split count goes out in one request. For example, 2,500
        // objects with a split count of 1,000 become slices of 1,000, 1,000 and 500.
        if (objectSize > batchCount) {
            List<List<DynamicObject>> shardList = Lists.partition(objects, batchCount);
            List<BulkResponse> responses = new ArrayList<>(shardList.size());

            List<String> warnings = new ArrayList<>();
            int total = 0;
            for (List<DynamicObject> slice : shardList) {
                BulkResponse response = save(slice, operator);
                responses.add(response);
                warnings.addAll(response.getWarnings());
                total += response.getIds().length;
            }

            int[] result = new int[total];
            long[] ids = new long[total];
            int pos = 0;
            for (BulkResponse rsp : responses) {
                // Each slice's results and ids are copied at the same offset, which advances by
                // that slice's id count, so the merged arrays keep the input order slice by slice.
                System.arraycopy(rsp.getResult(), 0, result, pos, rsp.getResult().length);
                System.arraycopy(rsp.getIds(), 0, ids, pos, rsp.getIds().length);
                pos += rsp.getIds().length;
            }
            return new BulkResponse(warnings, result, ids);
        } else {
            return save(objects, operator);
        }
    }

    @Override
    public int update0(List<DynamicObject> objects) {
        if (objects.isEmpty()) {
            return 0;
        }
        int result = 0;
        BulkResponse bulkResult = batchSplitExecute(objects, BatchSaveRequest.Operator.UPDATE);
        // The update count is the sum of the per-object results across all slices.
        for (int r : bulkResult.getResult()) {
            result += r;
        }
        return result;
    }

    @Override
    public int delete0(String entityName, QFilter[] where) {
        DeleteRequest request = new DeleteActionBuilder(dataEntityMetaProvider, entityName, where, true).build();
        RequestContext context = new RequestContext(dataEntityMetaProvider);
        // Deletes are not batched; the return value is the deleted count the client reports.
        DeleteByQueryResponse result = client.delete(context, request);
        return result.getDeleted();
    }

    @Override
    public DynamicObjectCollection query0(String entityName, String selectFields, QFilter[] filters, int limit, int offset) {
        // The sort goes into the request builder here, and the select list parsed there is reused
        // to build the dynamic objects.
        QueryRequest action = new QueryActionBuilder(dataEntityMetaProvider, entityName, selectFields, filters,
                limit,
                offset,
                client instanceof ElasticSearchClient,
                PresetPropertyUtils.getSortPropertyName() + " desc").build();

        DataSet ds = executeQuery(action);
        return new DynamicObjectCollectionBuilder(entityName, dataEntityMetaProvider, action.getSelect(), ds).build();
    }

    private DataSet executeQuery(QueryRequest request) {
        RequestContext context = new RequestContext(dataEntityMetaProvider);
        QueryCompletionResponse queryResult = client.query(context, request);
        return queryResult.getDataSet();
    }

    @Override
    public DataSet queryDataSet0(String entityName, String selectFields, QFilter[] filters, int limit, int offset) {
        QueryRequest request = new QueryActionBuilder(dataEntityMetaProvider,
                entityName, selectFields, filters,
                limit,
                offset,
                client instanceof ElasticSearchClient,
                PresetPropertyUtils.getSortPropertyName() + " desc").build();
        return executeQuery(request);
    }

    @Override
    public long[] save0(List<DynamicObject> objects) {
        if (objects.isEmpty()) {
            return new long[0];
        }
        BulkResponse response = batchSplitExecute(objects, BatchSaveRequest.Operator.SAVE);
        return response.getIds();
    }

    @Override
    public int count0(String entityName, QFilter[] filters) {
        // Counting asks for count(id) with limit 1, offset 0 and no sort; the first column of the
        // single row holds the count.
        QueryRequest request = new QueryActionBuilder(dataEntityMetaProvider, entityName, "count(id)", filters,
                1,
                0,
                client instanceof ElasticSearchClient,
                null).build();
        // try-with-resources closes the dataset; an empty result yields 0.
        try (DataSet dataSet = executeQuery(request)) {
            if (dataSet.hasNext()) {
                return dataSet.next().getInteger(0);
            }
        }
        return 0;
    }
}
