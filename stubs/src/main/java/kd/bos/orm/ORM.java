package kd.bos.orm;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.database.DataEntityTypeMap;
import kd.bos.dataentity.metadata.database.DbMetadataColumn;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.query.ORMEntityInvokerImpl;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QFilterUtil;
import kd.bos.orm.query.QParameter;
import kd.bos.orm.query.fulltext.QMatches;
import kd.bos.orm.query.multi.OrderByInfo;
import kd.bos.orm.query.multi.PropertyField;
import kd.bos.orm.query.oql.g.expr.OrderBys;
import kd.bos.orm.query.oql.g.expr.SelectFields;

/**
 * Stand-in for the host platform's ORM: an entity is stored in the table named by its type's
 * alias, one column per property, in the stand-in database of {@link DB}; the table is created
 * when an operation first meets the entity, as deploying it does on the platform. Filters become
 * SQL with property names mapped to columns and values as parameters; a filter node reads left to
 * right, each nest a group.
 */
public class ORM {
    private static final DBRoute ROUTE = DBRoute.of("log");

    public static ORM create() {
        return new ORM();
    }

    /**
     * Creates the type's table when missing, then inserts the objects.
     *
     * @return the primary keys, in the objects' order
     */
    public List<Object> insert(List<DynamicObject> objects) {
        List<Object> ids = new ArrayList<>(objects.size());
        if (objects.isEmpty()) {
            return ids;
        }
        DynamicObjectType type = objects.get(0).getDynamicObjectType();
        createTableIfNotExists(type);
        List<String> columns = new ArrayList<>();
        List<String> marks = new ArrayList<>();
        for (IDataEntityProperty property : type.getProperties()) {
            columns.add(property.getAlias());
            marks.add("?");
        }
        String sql = "INSERT INTO " + type.getAlias() + " (" + String.join(",", columns) + ") VALUES ("
                + String.join(",", marks) + ")";
        for (DynamicObject object : objects) {
            List<Object> values = new ArrayList<>(columns.size());
            for (IDataEntityProperty property : type.getProperties()) {
                values.add(property.getValueFast(object));
            }
            DB.execute(ROUTE, sql, values);
            ids.add(type.getPrimaryKey().getValueFast(object));
        }
        return ids;
    }

    /**
     * Writes each object's changed properties by its primary key.
     *
     * @return the rows changed
     */
    public int update(List<DynamicObject> objects) {
        int changed = 0;
        for (DynamicObject object : objects) {
            DynamicObjectType type = object.getDynamicObjectType();
            createTableIfNotExists(type);
            List<String> sets = new ArrayList<>();
            List<Object> values = new ArrayList<>();
            for (IDataEntityProperty property : type.getDirtyProperties(object)) {
                if (property != type.getPrimaryKey()) {
                    sets.add(property.getAlias() + " = ?");
                    values.add(property.getValueFast(object));
                }
            }
            if (!sets.isEmpty()) {
                values.add(type.getPrimaryKey().getValueFast(object));
                changed += DB.execute(ROUTE, "UPDATE " + type.getAlias() + " SET " + String.join(",", sets)
                        + " WHERE " + type.getPrimaryKey().getAlias() + " = ?", values);
            }
        }
        return changed;
    }

    public int delete(String entityName, QFilter[] filters) {
        DynamicObjectType type = type(entityName);
        List<Object> params = new ArrayList<>();
        String where = where(type, filters, params);
        return DB.execute(ROUTE, "DELETE FROM " + type.getAlias() + where, params);
    }

    /**
     * @return the rows from start, at most limit, with the columns in select order named as
     *         selected
     */
    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
                                String orderBys, int start, int limit, Object distinct) {
        // The distinct argument is ignored in this stub, so the SQL never says DISTINCT and
        // duplicate rows come back, unlike the platform's ORM, which drops duplicates when
        // distinct is set.
        DynamicObjectType type = type(entityName);
        List<String> columns = new ArrayList<>();
        for (PropertyField field : SelectFields.parseFrom(selectFields).createPropertyFields(entityName)) {
            String alias = field.getAlias() == null ? field.getName().trim() : field.getAlias().trim();
            String column = field.toSingleTableSelectField(false, name -> propertyField(type, name));
            columns.add(column + " AS \"" + alias + '"');
        }
        List<Object> params = new ArrayList<>();
        StringBuilder sql = new StringBuilder("SELECT ").append(String.join(",", columns))
                .append(" FROM ").append(type.getAlias()).append(where(type, filters, params));
        if (orderBys != null) {
            List<String> orders = new ArrayList<>();
            for (OrderByInfo info : OrderBys.parseFrom(orderBys).createOrderInfos("")) {
                orders.add(info.getPropertySegExpress().toSingleTableString(false, name -> propertyField(type, name))
                        + ' ' + info.getOrdering());
            }
            sql.append(" ORDER BY ").append(String.join(",", orders));
        }
        sql.append(" LIMIT ? OFFSET ?");
        params.add(limit);
        params.add(start);
        return DB.queryDataSet(algoKey, ROUTE, new SqlBuilder().append(sql.toString(), params));
    }

    public int count(String algoKey, String entityName, QFilter[] filters) {
        DynamicObjectType type = type(entityName);
        List<Object> params = new ArrayList<>();
        String sql = "SELECT COUNT(*) FROM " + type.getAlias() + where(type, filters, params);
        try (DataSet dataSet = DB.queryDataSet(algoKey, ROUTE, new SqlBuilder().append(sql, params))) {
            return dataSet.next().getInteger(0);
        }
    }

    private static DynamicObjectType type(String entityName) {
        DynamicObjectType type = new ORMEntityInvokerImpl().getDataEntityType(entityName);
        if (type == null) {
            throw new IllegalArgumentException("Entity " + entityName + " doesn't exist.");
        }
        createTableIfNotExists(type);
        return type;
    }

    private static PropertyField propertyField(DynamicObjectType type, String name) {
        IDataEntityProperty property = type.getProperty(name);
        if (property == null) {
            throw new IllegalArgumentException("Property " + name + " doesn't exist in " + type.getName() + '.');
        }
        PropertyField field = new PropertyField(type.getName(), name, null);
        field.setField(property.getAlias());
        return field;
    }

    private static void createTableIfNotExists(DynamicObjectType type) {
        List<String> columns = new ArrayList<>();
        for (DbMetadataColumn column : DataEntityTypeMap.Build(type, new RefObject<>(null)).getDbTable().getColumns()) {
            columns.add(column.getName() + ' ' + sqlType(column.getDbType()));
        }
        columns.add("PRIMARY KEY (" + type.getPrimaryKey().getAlias() + ')');
        DB.execute(ROUTE, "CREATE TABLE IF NOT EXISTS " + type.getAlias() + " (" + String.join(",", columns) + ')',
                new ArrayList<>());
    }

    private static String sqlType(int jdbcType) {
        switch (jdbcType) {
            case Types.BIGINT:
                return "BIGINT";
            case Types.INTEGER:
                return "INTEGER";
            case Types.TIMESTAMP:
                return "TIMESTAMP";
            case Types.DECIMAL:
                return "DECIMAL(38,10)";
            default:
                return "VARCHAR";
        }
    }

    private static String where(DynamicObjectType type, QFilter[] filters, List<Object> params) {
        if (filters == null || filters.length == 0) {
            return "";
        }
        List<String> conditions = new ArrayList<>(filters.length);
        for (QFilter filter : filters) {
            conditions.add(toSql(type, filter, params));
        }
        return " WHERE " + String.join(" AND ", conditions);
    }

    private static String toSql(DynamicObjectType type, QFilter filter, List<Object> params) {
        String sql = condition(type, filter, params);
        for (QFilter.QFilterNest nest : filter.getNests(false)) {
            sql = '(' + sql + ' ' + nest.getOp() + ' ' + toSql(type, nest.getFilter(), params) + ')';
        }
        return '(' + sql + ')';
    }

    private static String condition(DynamicObjectType type, QFilter filter, List<Object> params) {
        String cp = filter.getCP().toLowerCase();
        if (cp.equals("ftlike")) {
            QMatches.Match match = QMatches.__decode(filter);
            List<String> likes = new ArrayList<>();
            for (String property : match.getProperties()) {
                for (String value : match.getValues()) {
                    likes.add(propertyField(type, property).getField() + " LIKE ? ESCAPE '\\'");
                    params.add(QMatches.appendWildcard(QMatches.escapeWildcard(value)));
                }
            }
            return '(' + String.join(QMatches.__isMultiValueMatchSolt(filter.getProperty()) ? " AND " : " OR ", likes) + ')';
        }
        String column = propertyField(type, filter.getProperty()).getField();
        Object value = filter.getValue();
        if (value instanceof QEmptyValue) {
            if (!cp.equals("=")) {
                return column + " IS NOT NULL";
            }
            Class<?> javaType = ((DynamicSimpleProperty) type.getProperty(filter.getProperty())).getPropertyType();
            if (javaType != String.class && !Number.class.isAssignableFrom(javaType)) {
                return column + " IS NULL";
            }
            params.add(javaType == String.class ? " " : javaType == BigDecimal.class ? BigDecimal.ZERO : 0);
            return '(' + column + " IS NULL OR " + column + " = ?)";
        }
        switch (cp) {
            case "is null":
            case "is not null":
                return column + ' ' + cp;
            case "in":
            case "not in":
                QParameter parameter = QFilterUtil.getInQParameter(value, false);
                if (parameter == null) {
                    return cp.equals("in") ? "1 = 0" : "1 = 1";
                }
                List<String> marks = new ArrayList<>();
                for (Object item : parameter.getParameters()) {
                    marks.add("?");
                    params.add(item);
                }
                return column + ' ' + cp + " (" + String.join(",", marks) + ')';
            case "like":
            case "not like":
                params.add(value);
                return column + ' ' + cp + " ? ESCAPE '\\'";
            default:
                params.add(value);
                return column + ' ' + cp + " ?";
        }
    }
}
