// Stand-in for the platform's database access: an embedded H2 database per route, created from
// the project's schema db/<route>.sql.
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;

public class DB {
    private static final Pattern TOP = Pattern.compile("(?i)^\\s*select\\s+top\\s+(\\d+)\\s*,\\s*(\\d+)\\s");

    /**
     * The JDBC url of the route's database.
     */
    public static String url(String routeKey) {
        return "jdbc:h2:mem:" + routeKey + ";DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:db/" + routeKey + ".sql'";
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        try (Connection conn = connect(route);
             PreparedStatement statement = conn.prepareStatement(toH2(sql));
             ResultSet rs = statement.executeQuery()) {
            int columns = rs.getMetaData().getColumnCount();
            List<String[]> rows = new ArrayList<>();
            while (rs.next()) {
                String[] row = new String[columns];
                for (int i = 0; i < columns; i++) {
                    row[i] = rs.getString(i + 1);
                }
                rows.add(row);
            }
            return new DataSet(rows);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void executeBatch(DBRoute route, String sql, List<Object[]> params) {
        try (Connection conn = connect(route); PreparedStatement statement = conn.prepareStatement(toH2(sql))) {
            for (Object[] row : params) {
                for (int i = 0; i < row.length; i++) {
                    Object value = row[i] instanceof Date ? new Timestamp(((Date) row[i]).getTime()) : row[i];
                    statement.setObject(i + 1, value);
                }
                statement.addBatch();
            }
            statement.executeBatch();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Connection connect(DBRoute route) throws SQLException {
        return DriverManager.getConnection(url(route.getRouteKey()), "sa", "");
    }

    /**
     * The platform's "select top n,m ..." is n rows from offset m.
     */
    private static String toH2(String sql) {
        Matcher m = TOP.matcher(sql);
        if (!m.find()) {
            return sql;
        }
        return "select " + sql.substring(m.end()) + " offset " + m.group(2) + " rows fetch next " + m.group(1) + " rows only";
    }
}
