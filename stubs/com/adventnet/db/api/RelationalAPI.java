// Stand-in for the vendor database layer's RelationalAPI: pooled JDBC connections to the H2
// database and the SQL text of the query objects.
package com.adventnet.db.api;

import com.adventnet.ds.query.CaseExpression;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Function;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;
import java.util.logging.Logger;
import org.h2.jdbcx.JdbcConnectionPool;

public class RelationalAPI {
    private static final Logger LOGGER = Logger.getLogger(RelationalAPI.class.getName());
    private static final String URL_OPTIONS = ";AUTO_SERVER=TRUE;MODE=PostgreSQL;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE";
    private static final RelationalAPI INSTANCE = new RelationalAPI();

    private JdbcConnectionPool pool;
    private String poolUrl;

    private RelationalAPI() {
    }

    public static RelationalAPI getInstance() {
        return INSTANCE;
    }

    /**
     * A pooled connection to the database at system property db.url, by default the file database
     * server.home/db/servicedesk. A changed db.url gets a new pool.
     */
    public Connection getConnection() throws SQLException {
        return pool().getConnection();
    }

    private synchronized JdbcConnectionPool pool() {
        String url = databaseUrl();
        if (pool == null || !url.equals(poolUrl)) {
            if (pool != null) {
                pool.dispose();
            }
            LOGGER.info("Opening database " + url);
            pool = JdbcConnectionPool.create(url, "sa", "");
            pool.setMaxConnections(50);
            poolUrl = url;
        }
        return pool;
    }

    private static String databaseUrl() {
        String url = System.getProperty("db.url");
        if (url != null && !url.isEmpty()) {
            return url;
        }
        File home = new File(System.getProperty("server.home", "target/server-home"));
        return "jdbc:h2:" + new File(home, "db/servicedesk").getAbsolutePath() + URL_OPTIONS;
    }

    /** The query as one SQL text with every value inlined as a literal and every column labelled. */
    public String getSelectSQL(SelectQuery query) {
        return getSelectSQL(query, null);
    }

    /** The query's SQL; values become ? and are appended to params in order (inlined when params is null). */
    public String getSelectSQL(SelectQuery query, List<Object> params) {
        SqlWriter writer = new SqlWriter(params);
        writer.select(query);
        return writer.sql.toString();
    }

    /** A WHERE condition for the criteria, with the same parameter handling as getSelectSQL. */
    public String getCriteriaSQL(Criteria criteria, List<Object> params) {
        SqlWriter writer = new SqlWriter(params);
        writer.criteria(criteria);
        return writer.sql.toString();
    }

    /** A quoted identifier, keeping the name's exact spelling. */
    public static String quote(String name) {
        return '"' + name.replace("\"", "\"\"") + '"';
    }

    /** A value as an SQL literal. */
    public static String literal(Object value) {
        if (value == null) {
            return "NULL";
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "TRUE" : "FALSE";
        }
        if (value instanceof Number) {
            return value.toString();
        }
        if (value instanceof java.util.Date) {
            return "TIMESTAMP '" + new Timestamp(((java.util.Date) value).getTime()) + "'";
        }
        return "'" + value.toString().replace("'", "''") + "'";
    }

    /** Writes SQL text for the query model, either with bind parameters or with inlined literals. */
    private static final class SqlWriter {
        private final StringBuilder sql = new StringBuilder();
        private final List<Object> params;

        SqlWriter(List<Object> params) {
            this.params = params;
        }

        void select(SelectQuery query) {
            sql.append("SELECT ");
            String separator = "";
            for (Column column : query.getSelectColumns()) {
                sql.append(separator);
                column(column);
                if (!"*".equals(column.getColumnName())) {
                    sql.append(" AS ").append(quote(column.getColumnAlias()));
                }
                separator = ", ";
            }
            sql.append(" FROM ");
            table(query.getTable(), null);
            for (Join join : query.getJoins()) {
                join(join);
            }
            if (query.getCriteria() != null) {
                sql.append(" WHERE ");
                criteria(query.getCriteria());
            }
            separator = " GROUP BY ";
            for (Column column : query.getGroupByColumns()) {
                sql.append(separator);
                column(column);
                separator = ", ";
            }
            separator = " ORDER BY ";
            for (SortColumn sort : query.getSortColumns()) {
                sql.append(separator);
                column(sort.getColumn());
                sql.append(sort.isAscending() ? " ASC" : " DESC");
                separator = ", ";
            }
            if (query.getRange() != null) {
                sql.append(" LIMIT ").append(query.getRange().getNumberOfObjects());
                sql.append(" OFFSET ").append(query.getRange().getOffset());
            }
        }

        private void table(Table table, String alias) {
            if (table instanceof DerivedTable) {
                sql.append('(');
                select(((DerivedTable) table).getSubQuery());
                sql.append(") ").append(quote(table.getTableName()));
                return;
            }
            sql.append(quote(table.getTableName()));
            if (alias != null && !alias.equals(table.getTableName())) {
                sql.append(' ').append(quote(alias));
            }
        }

        private void join(Join join) {
            if (join.getJoinType() != Join.LEFT_JOIN && join.getJoinType() != Join.INNER_JOIN) {
                throw new IllegalArgumentException("Unknown join type " + join.getJoinType());
            }
            sql.append(join.getJoinType() == Join.LEFT_JOIN ? " LEFT JOIN " : " INNER JOIN ");
            table(join.getReferencedTable(), join.getReferencedTableAlias());
            sql.append(" ON ");
            if (join.getCriteria() != null) {
                criteria(join.getCriteria());
                return;
            }
            String[] baseColumns = join.getBaseTableColumns();
            String[] referencedColumns = join.getReferencedTableColumns();
            for (int i = 0; i < baseColumns.length; i++) {
                sql.append(i == 0 ? "" : " AND ");
                sql.append(quote(join.getBaseTableAlias())).append('.').append(quote(baseColumns[i])).append(" = ");
                sql.append(quote(join.getReferencedTableAlias())).append('.').append(quote(referencedColumns[i]));
            }
        }

        void column(Column column) {
            if (column instanceof Function) {
                Function function = (Function) column;
                sql.append(function.getFunctionName()).append('(');
                String separator = "";
                for (Object arg : function.getArguments()) {
                    sql.append(separator);
                    if (arg instanceof Column) {
                        column((Column) arg);
                    } else if (arg instanceof CaseExpression) {
                        caseExpression((CaseExpression) arg);
                    } else {
                        sql.append(literal(arg)); // constants written by the code, e.g. a separator
                    }
                    separator = ", ";
                }
                sql.append(')');
                return;
            }
            if (column.getTableAlias() != null) {
                sql.append(quote(column.getTableAlias())).append('.');
            }
            sql.append("*".equals(column.getColumnName()) ? "*" : quote(column.getColumnName()));
        }

        private void caseExpression(CaseExpression expression) {
            sql.append("CASE");
            List<Column> thens = expression.getThenColumns();
            List<Criteria> whens = expression.getWhenCriteria();
            for (int i = 0; i < whens.size(); i++) {
                sql.append(" WHEN ");
                criteria(whens.get(i));
                sql.append(" THEN ");
                column(thens.get(i));
            }
            sql.append(" END");
        }

        void criteria(Criteria criteria) {
            if (criteria.getLeftCriteria() != null) {
                sql.append('(');
                criteria(criteria.getLeftCriteria());
                sql.append(criteria.isAnd() ? " AND " : " OR ");
                criteria(criteria.getRightCriteria());
                sql.append(')');
                return;
            }
            Object value = criteria.getValue();
            int comparator = criteria.getComparator();
            boolean in = comparator == QueryConstants.IN;
            if ((in || comparator == QueryConstants.NOT_IN) && value instanceof Object[] && ((Object[]) value).length == 0) {
                sql.append(in ? "1 = 0" : "1 = 1"); // an empty list matches nothing for IN, everything for NOT IN
                return;
            }
            boolean ignoreCase = !criteria.isCaseSensitive() && value instanceof String;
            if (ignoreCase) {
                sql.append("UPPER(");
                column(criteria.getColumn());
                sql.append(')');
            } else {
                column(criteria.getColumn());
            }
            if (value == null) {
                if (comparator != QueryConstants.EQUAL && comparator != QueryConstants.NOT_EQUAL) {
                    throw new IllegalArgumentException("A null value needs EQUAL or NOT_EQUAL: " + criteria);
                }
                sql.append(comparator == QueryConstants.EQUAL ? " IS NULL" : " IS NOT NULL");
            } else if (in || comparator == QueryConstants.NOT_IN) {
                inList(value, in);
            } else {
                sql.append(' ').append(operator(comparator)).append(' ');
                if (ignoreCase) {
                    sql.append("UPPER(");
                    value(value);
                    sql.append(')');
                } else {
                    value(value);
                }
            }
        }

        private void inList(Object value, boolean in) {
            if (value instanceof DerivedColumn) {
                sql.append(in ? " IN " : " NOT IN ");
                value(value);
                return;
            }
            Object[] values = value instanceof Object[] ? (Object[]) value : new Object[] {value};
            sql.append(in ? " IN (" : " NOT IN (");
            for (int i = 0; i < values.length; i++) {
                sql.append(i == 0 ? "" : ", ");
                value(values[i]);
            }
            sql.append(')');
        }

        private void value(Object value) {
            if (value instanceof Column) {
                column((Column) value);
            } else if (value instanceof DerivedColumn) {
                sql.append('(');
                select(((DerivedColumn) value).getSubQuery());
                sql.append(')');
            } else if (params == null) {
                sql.append(literal(value));
            } else {
                params.add(value);
                sql.append('?');
            }
        }

        private static String operator(int comparator) {
            switch (comparator) {
                case QueryConstants.EQUAL:
                    return "=";
                case QueryConstants.NOT_EQUAL:
                    return "<>";
                case QueryConstants.LIKE:
                    return "LIKE";
                case QueryConstants.GREATER_EQUAL:
                    return ">=";
                case QueryConstants.LESS_EQUAL:
                    return "<=";
                case QueryConstants.LESS_THAN:
                    return "<";
                default:
                    throw new IllegalArgumentException("Unsupported comparator " + comparator);
            }
        }
    }
}
