/*
 * Turns one QFilter condition into an Elasticsearch query object that writes itself as JSON. Each
 * negated operator is built as the matching positive object wrapped in MissingObject, so negations
 * reuse the positive translation.
 */
package kd.bos.logorm.client.es;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.util.Calendar;

import kd.bos.logorm.exception.LogORMExceptionFactory;
import kd.bos.orm.query.QFilter;

public interface ElasticSearchObjectSerializable {
    void serialize(JsonGenerator jgen, SerializerProvider provider) throws IOException;

    /**
     * Any failure while building, including an unsupported operator, is rethrown with the whole
     * filter named in the message.
     */
    static ElasticSearchObjectSerializable create(QFilter qFilter, Calendar calendar) {
        try {
            return create(qFilter.getProperty(), qFilter.getCP(), qFilter.getValue(), calendar);
        } catch (Exception e) {
            throw LogORMExceptionFactory.createWithContext(e, "Unsupported qFilter: %s .", qFilter);
        }
    }

    static ElasticSearchObjectSerializable create(String property, String qcp, Object value, Calendar calendar) {
        // Operators match case-sensitively, so "LIKE" reaches the unsupported branch. Example:
        // "not in" becomes MissingObject(TermObject(property, "in", value)), and "is null" becomes
        // MissingObject(ExistsObject(property)) with the value ignored.
        switch (qcp) {
            case ">":
            case ">=":
            case "<":
            case "<=":
                return new RangeObject(property, qcp, value, calendar);
            case "!=":
            case "<>":
                return new MissingObject(create(property, "=", value, calendar));
            case "like":
                return new WildcardObject(property, value);
            case "=":
                return new TermObject(property, qcp, value, calendar);
            case "not like":
                return new MissingObject(create(property, "like", value, calendar));
            case "in":
                return new TermObject(property, qcp, value, calendar);
            case "not in":
                return new MissingObject(create(property, "in", value, calendar));
            case "is not null":
                return new ExistsObject(property);
            case "is null":
                return new MissingObject(create(property, "is not null", value, calendar));
        }
        throw LogORMExceptionFactory.createWithContext("Unsupported qcp: %s .", qcp);
    }
}
