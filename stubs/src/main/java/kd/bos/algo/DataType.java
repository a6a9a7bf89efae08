package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Stand-in for the host platform's data set column types: the ones this module names.
 */
public enum DataType {
    StringType(String.class),
    LongType(Long.class),
    IntegerType(Integer.class),
    DoubleType(BigDecimal.class),
    DateType(Date.class),
    NullType(Object.class);

    private final Class<?> javaType;

    DataType(Class<?> javaType) {
        this.javaType = javaType;
    }

    public Class<?> getJavaType() {
        return javaType;
    }
}
