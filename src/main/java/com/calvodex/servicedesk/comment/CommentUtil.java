package com.calvodex.servicedesk.comment;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.List;

/** Comments of records (the comment entity) and their replies. */
public class CommentUtil {
    private static CommentUtil commentUtil = null;

    public static synchronized CommentUtil getInstance() {
        if (commentUtil == null) {
            commentUtil = new CommentUtil();
        }
        return commentUtil;
    }

    /** Makes a list query of comments select every column of the entity's list-view tables, which converting replies needs. */
    public void addSelectColumnsForReplies(Entity entity, SelectQuery query) {
        List<Column> selected = query.getSelectColumns();
        for (String table : entity.getAllTablesForListView()) {
            if (!selected.contains(Column.getColumn(table, "*"))) {
                query.addSelectColumn(Column.getColumn(table, "*"));
            }
        }
    }

    /** The text of the comment (or reply); null when there is no such comment. */
    public String getComment(Long commentId) throws Exception {
        Entity comment = Entity.getByName("comment");
        Field id = comment.getIdentifierField();
        Field content = comment.getFieldByName("content");
        return (String) DataAccessUtil.get(id.getTableName(), new Criteria(Column.getColumn(id.getTableName(), id.getColumnName()), commentId,
                QueryConstants.EQUAL)).getFirstValue(content.getTableName(), content.getColumnName());
    }
}
