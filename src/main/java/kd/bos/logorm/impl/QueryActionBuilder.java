/*
 * Builds a QueryRequest from an entity name, a select string, filters, paging and an optional
 * order-by string, resolving property names to table columns through entity metadata from
 * DataEntityMetaProvider. build parses the select string into property fields and pairs each
 * result name with its column expression. It also builds the order items and rewrites a copy of
 * each filter by ftlike conversion, then validation, then property-to-column mapping. Finally it
 * adds the column of the preset sort property. The builder's fields are final, and the caller's
 * filters are copied rather than changed, so build can run more than once.
 */
package kd.bos.logorm.impl;

import java.util.List;
import java.util.regex.Pattern;

import kd.bos.logorm.request.QueryRequest;
import kd.bos.logorm.utils.PresetPropertyUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.multi.OrderByInfo;
import kd.bos.orm.query.multi.PropertyField;
import kd.bos.orm.query.oql.g.expr.OrderBys;
import kd.bos.orm.query.oql.g.expr.SelectFields;

/**
 * 将查询相关的请求数据转化为查询请求对象
 *
 */
public class QueryActionBuilder {

    /**
     * 验证字段名
     */
    private static final Pattern FIELD_NAME_CHECK = Pattern.compile("^[a-zA-Z][a-zA-Z0-9_]*$");

    /**
     * Shared singleton validator; it holds only its fixed validator list.
     */
    private final QFilterValid qFilterValid = QFilterValid.getINSTANCE();

    private final DataEntityMetaProvider dataEntityMetaProvider;

    private final String entityName;

    private final String selectFields;

    private final QFilter[] filters;

    private final int limit;

    private final int offset;

    /**
     * Passed to QFilterProperty2ColumnName, where it enables the ".raw" column suffix for like
     * filters on CLOB and NCLOB properties.
     */
    private final boolean esClient;

    /**
     * May be null, in which case the request gets an empty order array.
     */
    private final String orderBys;

    /**
     * Note the argument order: limit comes before offset here, and both are stored unchanged.
     */
    public QueryActionBuilder(DataEntityMetaProvider dataEntityMetaProvider, String entityName, String selectFields, QFilter[] filters, int limit, int offset, boolean esClient, String orderBys) {
        this.entityName = entityName;
        this.selectFields = selectFields;
        this.filters = filters;
        this.limit = limit;
        this.offset = offset;
        this.dataEntityMetaProvider = dataEntityMetaProvider;
        this.esClient = esClient;
        this.orderBys = orderBys;
    }

    /**
     * 构建请求对象,并根据情况补充默认参数
     *
     * @return
     */
    public QueryRequest build() {
        SelectFields s = SelectFields.parseFrom(selectFields);
        List<PropertyField> propertyFields = s.createPropertyFields(entityName);
        // Metadata is fetched once and reused for the select items, order items, filters and sort
        // column.
        EntityMetadataContext metadata = dataEntityMetaProvider.getEntityMetadata(this.entityName);
        QueryRequest.SelectItem[] select = new QueryRequest.SelectItem[propertyFields.size()];
        // Defaults to an empty array rather than null when no order string is given.
        QueryRequest.OrderByItem[] orderByItems = new QueryRequest.OrderByItem[0];
        if (orderBys != null) {
            orderByItems = buildOrderBys(orderBys, metadata);
        }

        for (int i = 0; i < propertyFields.size(); i++) {
            PropertyField propertyField = propertyFields.get(i);
            // 有别名时使用别名
            String propertyName = propertyField.getName().trim();
            // Example: a field with alias "n" gets result name "n"; an alias that is blank after
            // trimming falls back to the trimmed field name.
            if (propertyField.getAlias() != null && !propertyField.getAlias().trim().equals("")) {
                propertyName = propertyField.getAlias().trim();
            }

            QueryRequest.SelectItem selectItem = new QueryRequest.SelectItem(
                    propertyName,
                    // 带上别名
                    propertyField.toSingleTableSelectField(true, metadata::getPropertyField)
            );
            select[i] = selectItem;
        }
        // Stays null, not an empty array, when no filters were given.
        QFilter[] where = null;

        if (this.filters != null) {
            where = new QFilter[this.filters.length];
            // Each filter is copied before rewriting because QFilterProperty2ColumnName mutates
            // the nodes it visits.
            for (int i = 0; i < this.filters.length; i++) {
                where[i] = qFilterReBuilder(this.filters[i].copy(), metadata, this.entityName);
            }
        }
        // 排序属性对应的列名
        String optDatePropertyName = metadata.getEntityProperty(PresetPropertyUtils.getSortPropertyName()).getColumnName();
        // The sort property's column is passed even when orderBys is null, and the request
        // receives offset before limit.
        return new QueryRequest(
                this.entityName,
                select,
                metadata.getTableName(),
                where,
                this.offset,
                this.limit,
                orderByItems,
                optDatePropertyName
        );
    }

    private QueryRequest.OrderByItem[] buildOrderBys(String orderBys, EntityMetadataContext metadata) {
        List<OrderByInfo> orderByInfos = OrderBys.parseFrom(orderBys).createOrderInfos("");
        QueryRequest.OrderByItem[] orderByItems = new QueryRequest.OrderByItem[orderByInfos.size()];
        for (int i = 0; i < orderByInfos.size(); i++) {
            OrderByInfo orderByInfo = orderByInfos.get(i);
            // 排序中返回全名称
            String propertyName = orderByInfo.getPropertySegExpress().toString();
            String columnName = orderByInfo.getPropertySegExpress().toSingleTableString(false, metadata::getPropertyField);
            orderByItems[i] = new QueryRequest.OrderByItem(
                    propertyName, columnName, orderByInfo.getOrdering()
            );
        }
        return orderByItems;
    }

    /**
     * 根据属性重新构建{@link QFilter}, 根据元数据信息替换属性为数据库列名
     *
     * @param filter
     * @param metadata
     * @param entityName
     * @return
     */
    private QFilter qFilterReBuilder(QFilter filter, EntityMetadataContext metadata, String entityName) {
        // 转换ftlike过滤条件
        QFilter qFilter = new FtLike2QFilter().trans(filter, metadata);
        // 校验过滤条件
        this.qFilterValid.check(qFilter);
        // 处理字段, 把属性全路径处理为数据真实列
        qFilter = new QFilterProperty2ColumnName(metadata, entityName, esClient).trans(qFilter);
        // The order is fixed: ftlike conversion runs before validation, and validation checks
        // property names before they are replaced by column names.
        return qFilter;
    }
}
