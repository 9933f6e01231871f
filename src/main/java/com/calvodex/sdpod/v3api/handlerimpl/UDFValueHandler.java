package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.ds.query.Join;
import com.adventnet.persistence.QueryConstructor;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Field;

/** The values of records' additional fields (UDFs), kept in tables beside the records' own. */
public class UDFValueHandler {
    private UDFValueHandler() {
    }

    /**
     * The left join from the table of the field's entity to the table holding the field's values, by
     * that table's foreign key to the entity's table (4004 when there is none).
     */
    public static Join getJoinForDynamicField(DynamicField field) throws Exception {
        Field idField = field.getEntity().getIdentifierField();
        ForeignKeyDefinition key = QueryConstructor.getSuitableFK(idField.getTableName(), field.getTableName());
        if (key == null) {
            throw new SDPAPIException(4004);
        }
        return new Join(idField.getTableName(), field.getTableName(), key.getFkRefColumns().toArray(new String[0]),
                key.getFkColumns().toArray(new String[0]), Join.LEFT_JOIN);
    }
}
