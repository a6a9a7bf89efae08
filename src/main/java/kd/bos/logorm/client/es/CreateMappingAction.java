/*
 * Creates one index slice for an entity on a given date, with a mapping built from the entity's
 * columns. build() reads the column names and JDBC types from the metadata provider and converts
 * each type to a DataType. It names the slice from the table and date, then sends the mapping as
 * the JSON body of a PUT to that index. parse() does not read the reply body.
 */
package kd.bos.logorm.client.es;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.Date;

import kd.bos.government.storage.impl.elasticsearch.client.ElasticsearchConfig;
import kd.bos.government.util.ElasticSearchUtil;
import kd.bos.logorm.client.CompletionResponse;
import kd.bos.logorm.codec.DataType;
import kd.bos.logorm.datasource.es.ESConfig;
import kd.bos.logorm.datasource.es.ESDataSource;
import kd.bos.logorm.impl.DataEntityMetaProvider;
import kd.bos.logorm.impl.EntityMetadataContext;
import kd.bos.logorm.request.RequestContext;
import kd.bos.logorm.utils.HttpRequest;

/**
 *@Description 创建mapping
 **/
public class CreateMappingAction extends ESAction<CompletionResponse>
{
    private final String entityName;

    private final Date date;

    public CreateMappingAction(RequestContext context, ESDataSource ds, String tenantId, String accountId,
            String entityName, Date date)
    {
        super(context, ds, tenantId, accountId);
        this.entityName = entityName;
        this.date = date;
    }

    @Override protected HttpRequest build()
    {
        DataEntityMetaProvider dataEntityMetaProvider = context.getDataEntityMetaProvider();
        EntityMetadataContext metadataContext = dataEntityMetaProvider.getEntityMetadata(entityName);
        int[] sqlTypes = metadataContext.getSqlTypes();
        // dataTypes lines up by index with the column names given to MappingTypesObject, so the
        // i-th SQL type describes the i-th column.
        DataType[] dataTypes = new DataType[sqlTypes.length];
        for (int i = 0; i < dataTypes.length; i++) {
            dataTypes[i] = DataType.getByJdbcType(sqlTypes[i]);
        }
        // The date picks the slice, so each call creates the index for that one period.
        String indexSliceName = getIndexSliceName(metadataContext.getTableName(), date);
        ESConfig.ESCluster esCluster = ds.getEsCluster();
        ESConfig.URL url = esCluster.getUrls().get(0);
        ElasticsearchConfig elasticsearchConfig = new ElasticsearchConfig(url.getHost(), url.getPort(),
                esCluster.getUsername(), esCluster.getPassword(), url.getSchema(), null,null);
        // On version 6 or older the typeless flag is appended to the index name itself, so the
        // endpoint becomes the slice name followed by ?include_type_name=false.
        if (ElasticSearchUtil.getVersion(elasticsearchConfig) <= 6) {
            indexSliceName += "?include_type_name=false";
        }
        HttpRequest request = createRequest(indexSliceName, HttpRequest.ContentType.JSON, HttpRequest.RequestType.PUT);

        MappingTypesObject data = new MappingTypesObject(metadataContext.getColumnNames(), dataTypes);
        request.setData(object2Json(data));
        return request;
    }

    @Override protected CompletionResponse parse(String result)
        throws JsonProcessingException
    {
        return new CompletionResponse()
        {
        };
    }
}
