/*
 * Checks every node of a QFilter with a fixed chain of two validators and throws on the first
 * failure. check uses trans only to walk the nodes and discards its result. QFilterParameterValid
 * rejects values that do not fit the operator, values given as expressions, function-call
 * properties and overlong like patterns. QFilterOperatorValid rejects any operator outside a fixed
 * allow-list. A single eager instance is shared through getINSTANCE.
 */
package kd.bos.logorm.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.sql.tree.UnresolvedFuncall;
import kd.bos.bundle.BosRes;
import kd.bos.logorm.config.LogORMConfig;
import kd.bos.logorm.exception.LogORMExceptionFactory;
import kd.bos.logorm.utils.ObjectTypeUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.oql.g.expr.SelectFields;

/**
 * {@link QFilter} 校验接口, QFilter需要支持OQL形式, 当OQL表达式为数据库函数功能时, 比如
 * concat(a,b),那这里是不支持这个类型的
 *
 */
public class QFilterValid implements ParameterValid<QFilter> {

    private static final QFilterValid INSTANCE = new QFilterValid();
    private final List<ParameterValid<QFilter>> validList = new ArrayList<>();

    private QFilterValid() {
        // Order matters: parameter checks run before the operator check, so a node that fails both
        // reports the parameter error.
        validList.add(new QFilterParameterValid());
        validList.add(new QFilterOperatorValid());
    }


    public static QFilterValid getINSTANCE() {
        return INSTANCE;
    }

    @Override
    public void check(QFilter object) {
        object.trans(qFilter-> {
            for (ParameterValid<QFilter> valid : validList) {
                valid.check(qFilter);
            }
            return qFilter;
        });
    }


    static class QFilterParameterValid implements ParameterValid<QFilter> {
        @Override
        public void check(QFilter object) {
            // 校验传参,除了in 与 not in,value不能是数组或者collection
            if (isCollectionOrArray(object.getValue()) && !"in".equalsIgnoreCase(object.getCP()) && !"not in".equalsIgnoreCase(object.getCP())) {
                // Example: cp "=" with a List value fails here, while "IN" with a List passes
                // because the operator comparison ignores case.
                throw LogORMExceptionFactory.create("QFilter value check fail,the operator is '%s' but value type is %s.", object.getCP(), ObjectTypeUtils.getTypeName(object.getValue()));
            }
            // Values that are expressions rather than literals are rejected whatever the operator.
            if (object.isExpressValue()){
                throw LogORMExceptionFactory.createWithContext(BosRes.get("bos-logormengine", "UnsupportedExpressValue", "不支持在过滤值中内嵌表达式：{0}。",
                        new Object[]{object.toString()}));
            }
            // 过滤属性不能是函数表达式
            SelectFields s = SelectFields.parseFrom(object.getProperty());
            // The property is parsed as OQL; a function call in it is rejected, while a plain
            // property path passes.
            if (s.getExpr() instanceof UnresolvedFuncall) {
                throw LogORMExceptionFactory.createWithContext(BosRes.get("bos-logormengine", "UnsupportedExpressProperty", "不支持在过滤属性中内嵌表达式：{0}。",
                        new Object[]{object.toString()}));
            }
            // 这里检查是否满足like查询,
            if (object.getCP().equalsIgnoreCase("like") || object.getCP().equalsIgnoreCase("not like")) {
                // Only CharSequence values are measured; a like value of any other type skips the
                // length check.
                Object value = object.getValue();
                if (value instanceof CharSequence) {
                    if (((CharSequence) object.getValue()).length() > LogORMConfig.getMaxLikeValueLength()) {
                        // Uses createWarn, not createWithContext, so an overlong pattern is a
                        // warning-class failure. A value exactly at the configured maximum still
                        // passes.
                        throw LogORMExceptionFactory.createWarn(BosRes.get("bos-logormengine", "LikeQueryParamTooLong", "查询字符长度不能超过{0}。",
                                new Object[]{LogORMConfig.getMaxLikeValueLength()}));
                    }
                }
            }
        }

        /**
         * 判断object是为数组或者Iterable类型
         *
         * @param value
         * @return
         */
        private boolean isCollectionOrArray(Object value) {
            // A null value is never treated as a collection, so it passes this check with any
            // operator.
            if (value == null) {
                return false;
            }
            if (value.getClass().isArray()) {
                return true;
            }
            // Any Collection counts as Iterable; a Map does not, so a Map value is not caught
            // here.
            return value instanceof Iterable;
        }
    }

    static class QFilterOperatorValid implements ParameterValid<QFilter> {

        /**
         * Entries are stored in lower case and check lowercases the operator, so "LIKE" or "Not
         * In" are accepted.
         */
        private final List<String> allowOperator = new ArrayList<>();

        public QFilterOperatorValid() {
            allowOperator.add("=");
            allowOperator.add("in");
            allowOperator.add("not in");
            allowOperator.add("!=");
            allowOperator.add("<>");
            allowOperator.add("is null");
            allowOperator.add("is not null");
            allowOperator.add(">");
            allowOperator.add("<");
            allowOperator.add(">=");
            allowOperator.add("<=");
            allowOperator.add("and");
            allowOperator.add("or");
            allowOperator.add("like");
            allowOperator.add("not like");
            allowOperator.add("ftlike");
        }


        @Override
        public void check(QFilter object) {
            // Any operator not in the list, compared after lowercasing, fails with an error that
            // shows the operator as it was given.
            if (!allowOperator.contains(object.getCP().toLowerCase())) {
                throw LogORMExceptionFactory.createWithContext("Unsupported qFilter cp: %s", object.getCP());
            }
        }
    }
}
