package com.calvodex.framework.sqlbuilder;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.calvodex.zrmeinteg.framework.ZRMEFrameWorkHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

/**
 * Builds a SelectQuery over a report module: the base table, left joined to the tables the chosen
 * columns and criteria need, each column labelled with its alias. A DATE column (epoch
 * milliseconds) is read as dd/MM/yyyy HH:mm:ss text in this server's time zone; a formula column
 * folds its values with STRING_AGG, the other columns then being grouped. A base table with a
 * helpdeskColumn only gives the current help desk's rows.
 */
public class QueryGenerator {
    private final ModuleDetails module;
    private final List<String> fields = new ArrayList<>();
    private final List<AggregateColumn> aggregates = new ArrayList<>();
    private final Set<String> usedTables = new HashSet<>();
    private Criteria criteria;

    public QueryGenerator(String moduleName) throws Exception {
        module = AQBManager.getInstance().getModuleDetails(moduleName);
        if (module == null) {
            throw new IllegalArgumentException("No report module " + moduleName);
        }
    }

    public void addFields(String[] aliases) {
        fields.addAll(Arrays.asList(aliases));
    }

    public void addAggregateFields(List<AggregateColumn> columns) {
        aggregates.addAll(columns);
    }

    /** ANDs a condition on the stored value of the column with that alias. */
    public void addCriteria(Compare compare) {
        Criteria condition = new Criteria(column(compare.alias), compare.value, compare.comparator);
        criteria = criteria == null ? condition : criteria.and(condition);
    }

    /** Selects the aggregates, then the fields not aggregated already, in the order given. */
    public SelectQuery getSelectQuery() throws Exception {
        TableDetails base = module.tableDetails.get(module.baseTable);
        SelectQuery query = new SelectQueryImpl(new Table(module.baseTable));
        List<String> aggregatedAliases = new ArrayList<>();
        for (AggregateColumn aggregate : aggregates) {
            query.addSelectColumn(labelled(Column.createFunction(aggregate.function, new Object[] {column(aggregate.alias)}), aggregate.alias));
            aggregatedAliases.add(aggregate.alias);
        }
        List<Column> groupBy = new ArrayList<>();
        for (String alias : fields) {
            if (aggregatedAliases.contains(alias)) {
                continue;
            }
            ColumnDetails details = details(alias);
            Column column = column(alias);
            if (details.aggregated) {
                query.addSelectColumn(labelled(Column.createFunction("STRING_AGG", new Object[] {column, ","}), alias));
                aggregatedAliases.add(alias);
            } else {
                query.addSelectColumn(labelled("DATE".equalsIgnoreCase(details.type) ? date(column) : column, alias));
                groupBy.add(column);
            }
        }
        if (!aggregatedAliases.isEmpty()) {
            query.addGroupByColumns(groupBy);
        }
        Criteria where = criteria;
        String helpdeskColumn = base.otherDetails.get("helpdeskColumn");
        if (helpdeskColumn != null) {
            Long helpdeskId = ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL().getCurrentHelpdeskID();
            where = new Criteria(Column.getColumn(base.key, helpdeskColumn), helpdeskId, QueryConstants.EQUAL).and(where);
        }
        query.setCriteria(where);
        addJoins(query);
        return query;
    }

    /** Joins every used table and its ancestors, parents before children. */
    private void addJoins(SelectQuery query) throws Exception {
        Set<String> needed = new HashSet<>();
        for (String key : usedTables) {
            while (key != null && needed.add(key)) {
                key = module.tableDetails.get(key).parentKey;
            }
        }
        Set<String> joined = new HashSet<>();
        joined.add(module.baseTable);
        boolean added = true;
        while (added) {
            added = false;
            for (TableDetails table : module.tableDetails.values()) {
                if (needed.contains(table.key) && !joined.contains(table.key) && joined.contains(table.parentKey)) {
                    TableDetails parent = module.tableDetails.get(table.parentKey);
                    String pk = (String) MetaDataUtil.getTableDefinitionByName(table.name).getPrimaryKey().getColumnList().get(0);
                    query.addJoin(new Join(parent.name, table.name, new String[] {table.joinWith != null ? table.joinWith : pk},
                            new String[] {pk}, parent.key, table.key, Join.LEFT_JOIN));
                    joined.add(table.key);
                    added = true;
                }
            }
        }
    }

    private ColumnDetails details(String alias) {
        for (TableDetails table : module.tableDetails.values()) {
            ColumnDetails column = table.columns.get(alias);
            if (column != null) {
                return column;
            }
        }
        throw new IllegalArgumentException("No column " + alias + " in the report module");
    }

    /** The stored column of the alias; its table is joined into the query. */
    private Column column(String alias) {
        ColumnDetails details = details(alias);
        usedTables.add(details.tableKey);
        return Column.getColumn(details.tableKey, details.name);
    }

    private static Column labelled(Column column, String alias) {
        column.setColumnAlias(alias);
        return column;
    }

    /** Epoch milliseconds as dd/MM/yyyy HH:mm:ss in this server's time zone, the upload's date format. */
    private static Column date(Column epochMillis) {
        Column epoch = Column.createFunction("PARSEDATETIME", new Object[] {"1970-01-01 00:00:00 +0000", "yyyy-MM-dd HH:mm:ss Z"});
        Column instant = Column.createFunction("DATEADD", new Object[] {"MILLISECOND", epochMillis, epoch});
        return Column.createFunction("FORMATDATETIME", new Object[] {instant, "dd/MM/yyyy HH:mm:ss", "en", TimeZone.getDefault().getID()});
    }
}
