// Stand-in for the vendor persistence framework's QueryConstructor: joins derived from the foreign
// keys in the database catalog.
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import java.util.ArrayList;
import java.util.List;

public class QueryConstructor {
    private QueryConstructor() {
    }

    /** The foreign key of table that references masterTable; null when there is none. */
    public static ForeignKeyDefinition getSuitableFK(String masterTable, String table) throws DataAccessException {
        for (ForeignKeyDefinition key : definition(table).getForeignKeyList()) {
            if (key.getMasterTableName().equalsIgnoreCase(masterTable)) {
                return key;
            }
        }
        return null;
    }

    /**
     * Inner joins that link each table to an earlier one in the list by a foreign key in either
     * direction; the earlier table is the join's base. A table with no such key gets no join.
     */
    public static List<Join> getJoins(List<String> tables) throws DataAccessException {
        List<TableDefinition> definitions = new ArrayList<>();
        for (String table : tables) {
            definitions.add(definition(table));
        }
        List<Join> joins = new ArrayList<>();
        for (int i = 1; i < tables.size(); i++) {
            for (int j = 0; j < i; j++) {
                Join join = link(tables.get(j), definitions.get(j), tables.get(i), definitions.get(i));
                if (join != null) {
                    joins.add(join);
                    break;
                }
            }
        }
        return joins;
    }

    /**
     * Joins table into the query over the foreign key, which either belongs to table (and references
     * a table of the query) or belongs to a table of the query and references table. The flag asks
     * for an inner join (true) rather than a left join; callers always pass true.
     */
    public static void addJoin(SelectQuery query, String table, ForeignKeyDefinition key, boolean inner) {
        String[] local = key.getFkColumns().toArray(new String[0]);
        String[] referenced = key.getFkRefColumns().toArray(new String[0]);
        int type = inner ? Join.INNER_JOIN : Join.LEFT_JOIN;
        if (table.equalsIgnoreCase(key.getTableName())) {
            query.addJoin(new Join(key.getMasterTableName(), table, referenced, local, type));
        } else {
            query.addJoin(new Join(key.getTableName(), table, local, referenced, type));
        }
    }

    private static Join link(String base, TableDefinition baseDefinition, String joined, TableDefinition joinedDefinition) {
        for (ForeignKeyDefinition key : joinedDefinition.getForeignKeyList()) {
            if (key.getMasterTableName().equalsIgnoreCase(baseDefinition.getTableName())) {
                return new Join(base, joined, key.getFkRefColumns().toArray(new String[0]),
                        key.getFkColumns().toArray(new String[0]), Join.INNER_JOIN);
            }
        }
        for (ForeignKeyDefinition key : baseDefinition.getForeignKeyList()) {
            if (key.getMasterTableName().equalsIgnoreCase(joinedDefinition.getTableName())) {
                return new Join(base, joined, key.getFkColumns().toArray(new String[0]),
                        key.getFkRefColumns().toArray(new String[0]), Join.INNER_JOIN);
            }
        }
        return null;
    }

    private static TableDefinition definition(String table) throws DataAccessException {
        TableDefinition definition = MetaDataUtil.getTableDefinitionByName(table);
        if (definition == null) {
            throw new DataAccessException("No such table: " + table);
        }
        return definition;
    }
}
