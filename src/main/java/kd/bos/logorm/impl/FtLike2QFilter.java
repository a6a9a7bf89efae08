/*
 * Rewrites a filter tree node by node through QFilter.trans, so that the conditions no longer use
 * empty-value or full-text operators. A comparison against the empty-value marker becomes a null
 * test; for string and numeric columns it is widened to also match a blank or a zero. Each ftlike
 * node is expanded into like conditions over every property and value pair, joined by and or or.
 */
package kd.bos.logorm.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.logorm.exception.LogORMExceptionFactory;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.fulltext.QMatches;

public class FtLike2QFilter {

    public QFilter trans(QFilter filter, EntityMetadataContext context) {
        return filter.trans(q -> {
            // For empty values only =, != and <> are rewritten; any other operator is left as it
            // stands.
            if(q.getValue() instanceof QEmptyValue){
                if(q.getCP().equalsIgnoreCase("=")) {
                    EntityProperty entityProperty = context.getEntityProperty(q.getProperty());
                    // A property missing from the entity metadata has no known type, so it gets a
                    // plain null test.
                    if(entityProperty == null){
                        q.__setCP("is null");
                    }else {
                        Class<?> clsz = entityProperty.getDbMetadataColumn().getClrType();
                        // The check runs from the column type's side, so a column typed Object or
                        // CharSequence also takes this branch. For a property p, = empty becomes p
                        // = ' ' or p is null.
                        if(clsz.isAssignableFrom(String.class)){
                            q = QFilter.of(q.getProperty() + " = ' '").or(QFilter.of(q.getProperty() + ' ' +  "is null"));
                        }else if(clsz.isAssignableFrom(Long.class) ||
                        clsz.isAssignableFrom(Integer.class) ||
                        clsz.isAssignableFrom(long.class) ||
                        clsz.isAssignableFrom(int.class)){
                            q = QFilter.of(q.getProperty() + " = 0").or(QFilter.of(q.getProperty() + ' ' +  "is null"));
                        }else if(clsz.isAssignableFrom(float.class) ||
                                clsz.isAssignableFrom(double.class) ||
                                clsz.isAssignableFrom(Float.class) ||
                                clsz.isAssignableFrom(Double.class) ||
                                clsz.isAssignableFrom(BigDecimal.class)){
                            q = QFilter.of(q.getProperty() + " = 0.0").or(QFilter.of(q.getProperty() + ' ' +  "is null"));
                        }else {
                            q.__setCP("is null");
                        }
                    }

                }else if(q.getCP().equalsIgnoreCase("!=") || q.getCP().equalsIgnoreCase("<>")) {
                    // Not-equal-to-empty only excludes nulls, so blank strings and zeros still
                    // match.
                    q.__setCP("is not null");
                }
            }
            // Nodes whose operator is not ftlike are returned as they now stand.
            if (!q.getCP().equals("ftlike")) {
                return q;
            }

            return expandFTLike(q);
        });
    }


    private QFilter expandFTLike(QFilter qFilter) {
        // The property string decides how the terms combine: true joins the like conditions with
        // and, false joins them with or.
        boolean ftlikeAnd = QMatches.__isMultiValueMatchSolt(qFilter.getProperty());
        QMatches.Match match = QMatches.__decode(qFilter);
        String[] properties = match.getProperties();
        String[] values = match.getValues();
        // An ftlike with no properties or no values throws instead of producing an empty filter.
        if ((properties.length == 0) || (values.length == 0)) {
            throw LogORMExceptionFactory.createWithContext("FTLike:%s query fail,property or values is null or empty.", qFilter.toString());
        } else {
            List<QFilter> qFilterList = new ArrayList<>(properties.length * values.length);
            for (String prop : properties) {
                for (String value : values) {
                    // Wildcards in the value are escaped first so they match literally, and then
                    // passed to appendWildcard. Pairs are built property by property, so two
                    // properties and three values give six conditions.
                    qFilterList.add(QFilter.of(prop + " like ?", new Object[]{QMatches.appendWildcard(QMatches.escapeWildcard(value))}));
                }
            }
            QFilter q = qFilterList.get(0);
            for (int i = 1; i < qFilterList.size(); ++i) {
                if (ftlikeAnd) {
                    q = q.and(qFilterList.get(i));
                } else {
                    q = q.or(qFilterList.get(i));
                }
            }
            return q;
        }
    }
}
