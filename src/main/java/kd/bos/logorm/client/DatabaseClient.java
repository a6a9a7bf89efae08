/*
 * Runs a query request against the log database through DB.queryDataSet on the log route. It
 * builds the SQL from the request's select columns, table, limit, offset and filters.
 */
package kd.bos.logorm.client;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.logorm.request.BatchSaveRequest;
import kd.bos.logorm.request.DeleteRequest;
import kd.bos.logorm.request.QueryRequest;
import kd.bos.logorm.request.RequestContext;

@Deprecated
public class DatabaseClient implements Client {

    @Override
    public QueryCompletionResponse query(RequestContext context, QueryRequest request) {
        SqlBuilder builder = new SqlBuilder();
        List<String> queryField = new ArrayList<>(request.getSelect().length);
        for (QueryRequest.SelectItem selectItem : request.getSelect()) {
            queryField.add(selectItem.getColumnName());
        }
        builder.append("SELECT");
        // Paging goes into TOP: limit 10 with offset 20 gives SELECT TOP 10,20 col1,col2 FROM
        // table. Without a limit no TOP is written and the offset is ignored.
        if (request.getLimit() != null) {
            builder.append(" TOP");
            if (request.getOffset() == null) {
                builder.append(" " + request.getLimit());
            } else {
                builder.append(" " + request.getLimit() + ',' + request.getOffset());
            }
        }
        builder.append(" " + String.join(",", queryField));
        builder.append(" FROM ").append(request.getTable());
        // The WHERE clause is added only for a non-empty filter array, and its parameters are
        // bound through the SqlBuilder rather than concatenated.
        if (request.getWhere() != null && request.getWhere().length > 0) {
            builder.append(" WHERE ");
            kd.bos.logorm.client.db.ConditionSqlBuilder conditionSqlBuilder =
                    new kd.bos.logorm.client.db.ConditionSqlBuilder(request.getWhere());
            builder.append(conditionSqlBuilder.getSql(), conditionSqlBuilder.getParams());
        }
        // Result rows come back as a DataSet, which is wrapped in the response.
        DataSet ds = DB.queryDataSet("LogORM", DBRoute.of("log"), builder);

        return new QueryCompletionResponse(ds);
    }

    @Override
    public BulkResponse bulk(RequestContext context, BatchSaveRequest request) {
        return null;
    }

    @Override
    public DeleteByQueryResponse delete(RequestContext context, DeleteRequest request) {
        return null;
    }

}
