package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;

/**
 * Stand-in for the host platform's database access: SQL with its parameters over JDBC, on the
 * database named by the setting db.log.url (default an in-memory H2 database). It reads the
 * "SELECT TOP limit[,offset] ..." form as LIMIT and OFFSET.
 */
public class DB {
    private static final String DEFAULT_URL = "jdbc:h2:mem:log;DB_CLOSE_DELAY=-1;DATABASE_TO_LOWER=TRUE";
    private static final Pattern TOP = Pattern.compile("^SELECT TOP (\\d+)(?:,(\\d+))? (.*)$",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private DB() {
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder builder) {
        String sql = builder.getSql();
        Matcher top = TOP.matcher(sql);
        if (top.matches()) {
            sql = "SELECT " + top.group(3) + " LIMIT " + top.group(1)
                    + (top.group(2) == null ? "" : " OFFSET " + top.group(2));
        }
        try (Connection connection = connect();
             PreparedStatement statement = prepare(connection, sql, builder.getParams());
             ResultSet resultSet = statement.executeQuery()) {
            ResultSetMetaData meta = resultSet.getMetaData();
            String[] names = new String[meta.getColumnCount()];
            DataType[] types = new DataType[names.length];
            for (int i = 0; i < names.length; i++) {
                names[i] = meta.getColumnLabel(i + 1);
                types[i] = dataType(meta.getColumnType(i + 1));
            }
            List<Object[]> rows = new ArrayList<>();
            while (resultSet.next()) {
                Object[] row = new Object[names.length];
                for (int i = 0; i < names.length; i++) {
                    row[i] = resultSet.getObject(i + 1);
                }
                rows.add(row);
            }
            return Algo.create(algoKey).createDataSet(rows.iterator(), new RowMeta(names, types));
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " SQL: " + sql, e);
        }
    }

    /**
     * Runs a statement that changes data or schema.
     *
     * @return the rows changed
     */
    public static int execute(DBRoute route, String sql, List<?> params) {
        try (Connection connection = connect();
             PreparedStatement statement = prepare(connection, sql, params)) {
            return statement.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " SQL: " + sql, e);
        }
    }

    private static Connection connect() throws SQLException {
        return DriverManager.getConnection(System.getProperty("db.log.url", DEFAULT_URL));
    }

    private static PreparedStatement prepare(Connection connection, String sql, List<?> params) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        for (int i = 0; i < params.size(); i++) {
            Object param = params.get(i);
            statement.setObject(i + 1, param instanceof Date ? new Timestamp(((Date) param).getTime()) : param);
        }
        return statement;
    }

    private static DataType dataType(int jdbcType) {
        switch (jdbcType) {
            case Types.VARCHAR:
            case Types.CHAR:
            case Types.CLOB:
                return DataType.StringType;
            case Types.BIGINT:
                return DataType.LongType;
            case Types.INTEGER:
                return DataType.IntegerType;
            case Types.DECIMAL:
            case Types.NUMERIC:
            case Types.DOUBLE:
                return DataType.DoubleType;
            case Types.TIMESTAMP:
            case Types.DATE:
                return DataType.DateType;
            default:
                return DataType.NullType;
        }
    }
}
