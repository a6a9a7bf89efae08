/*
 * Iterates the rows of an Elasticsearch query result, decoding each row's JSON values through a
 * per-column codec. When the current batch runs out and a cursor key is held, hasNext fetches the
 * next batch with a CursorAction and swaps in its rows and cursor, so paging stays hidden from the
 * caller.
 */
package kd.bos.logorm.client.es;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Calendar;
import java.util.Iterator;

import kd.bos.logorm.client.RowContainer;
import kd.bos.logorm.codec.Codec;
import kd.bos.logorm.datasource.es.ESDataSource;
import kd.bos.logorm.exception.LogORMExceptionFactory;
import kd.bos.logorm.request.RequestContext;

public class ESRowContainer implements RowContainer {

    private final RequestContext context;
    private final Codec<?>[] codecs;
    private final String tenantId;
    private final String accountId;
    private final Calendar calendar;
    private String cursorKey;
    private Iterator<JsonNode> rows;
    private final ESDataSource ds;

    public ESRowContainer(
            RequestContext context,
            ESDataSource ds,
            Codec<?>[] codecs,
            String tenantId,
            String accountId,
            String cursorKey,
            Iterator<JsonNode> rows) {
        this.context = context;
        this.codecs = codecs;
        this.tenantId = tenantId;
        this.accountId = accountId;
        this.cursorKey = cursorKey;
        this.rows = rows;
        // One calendar per container, in the request's time zone, is handed to every codec decode
        // so that date values are read in that zone.
        this.calendar = Calendar.getInstance(context.getTimeZone());
        this.ds = ds;
    }

    @Override
    public boolean hasNext() {
        boolean hasNext = rows.hasNext();
        if (hasNext) {
            return true;
        } else {
            // A null cursor means the last batch has been read.
            if (cursorKey == null) {
                return false;
            }
            CursorAction request = new CursorAction(context, ds, tenantId, accountId, cursorKey);
            try {
                ESQueryCompletionResponse response = request.execute();
                if (response == null || response.getRowResult() == null) {
                    return false;
                }
                ESRowContainer rowContainer = response.getRowResult();
                // The new batch's cursor replaces the old one, so a null key from the server ends
                // paging at the next exhaustion. An empty new batch makes this call return false.
                this.cursorKey = rowContainer.cursorKey;
                this.rows = rowContainer.rows;
                return rows.hasNext();
            } catch (Exception e) {
                throw LogORMExceptionFactory.create("Use cursor to fetch data fail," + e.getMessage(), e);
            }
        }
    }

    @Override
    public Object[] next() {
        if (!hasNext()) {
            throw LogORMExceptionFactory.create("Don't have more rows,please call hasNext before next.");
        }
        // Values match codecs by position: the i-th element of the row's JSON is decoded by
        // codecs[i]. If the row has fewer elements than there are codecs, the trailing slots stay
        // null.
        Iterator<JsonNode> jsonRow = rows.next().elements();
        Object[] row = new Object[codecs.length];
        int i = 0;
        while (jsonRow.hasNext()) {
            JsonNode node = jsonRow.next();
            row[i] = codecs[i].decode(node, calendar);
            i++;
        }
        return row;
    }
}
