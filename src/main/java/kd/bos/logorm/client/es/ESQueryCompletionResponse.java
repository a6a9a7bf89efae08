/*
 * Carries a query result as a row container plus the row metadata that describes its columns.
 * emptyResult builds a result with no rows whose metadata still matches the requested select list,
 * so callers can read column names and types just as for a real reply.
 */
package kd.bos.logorm.client.es;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.logorm.client.CompletionResponse;
import kd.bos.logorm.impl.DataEntityMetaProvider;
import kd.bos.logorm.impl.EntityMetadataContext;
import kd.bos.logorm.impl.EntityProperty;
import kd.bos.logorm.request.QueryRequest;
import kd.bos.logorm.request.RequestContext;

public class ESQueryCompletionResponse implements CompletionResponse {

    private ESRowContainer container;
    private RowMeta meta;

    public ESQueryCompletionResponse(ESRowContainer container, RowMeta meta) {
        this.container = container;
        this.meta = meta;
    }

    public ESRowContainer getRowResult() {
        return container;
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    /**
     * Each column type comes from the selected property's SQL type, mapped through the codec
     * DataType to an algo DataType. A property unknown to the entity metadata gets NullType
     * instead of failing; for example, selecting a missing property "x" yields column "x" with
     * NullType.
     */
    public static ESQueryCompletionResponse emptyResult(String entityName, RequestContext context, QueryRequest request, String tenantId, String accountId) {
        DataEntityMetaProvider dataEntityMetaProvider = context.getDataEntityMetaProvider();
        EntityMetadataContext metadataContext = dataEntityMetaProvider.getEntityMetadata(entityName);

        QueryRequest.SelectItem[] selectItems = request.getSelect();
        String[] selectItemNames = new String[selectItems.length];
        DataType[] dataTypes = new DataType[selectItems.length];
        for (int i = 0; i < dataTypes.length; i++) {
            EntityProperty property = metadataContext.getEntityProperty(selectItems[i].getPropertyName());
            if (property == null) {
                // ignore error
                dataTypes[i] = DataType.NullType;
            } else {
                dataTypes[i] = kd.bos.logorm.codec.DataType.getByJdbcType(property.getSqlType()).getAlgoDataType();
            }
            selectItemNames[i] = selectItems[i].getPropertyName();
        }
        // An empty iterator with a null cursor key makes hasNext false at once, with no follow-up
        // request, so the null data source and codecs are never reached.
        ESRowContainer rowContainer = new ESRowContainer(context, null, null, tenantId, accountId, null, new ArrayList<JsonNode>().iterator());
        RowMeta rowMeta = new RowMeta(selectItemNames, dataTypes);

        return new ESQueryCompletionResponse(rowContainer, rowMeta);
    }
}
