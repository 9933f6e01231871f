/*
 * Reads inline images together with their stored files in one joined query, and resolves their
 * stored paths against the server home. The DataObject that getImageDO returns is what getFileRow
 * searches, so a caller fetches the images first and then picks each file's row out of that
 * result.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.File;
import java.util.List;

/** Inline images (MediaDetails) and their stored files (FileDetails). */
public class InlineImageUtil {
    private static final InlineImageUtil INSTANCE = new InlineImageUtil();

    private InlineImageUtil() {
    }

    public static InlineImageUtil getInstance() {
        return INSTANCE;
    }

    /** The images' MediaDetails rows with their FileDetails rows. */
    public DataObject getImageDO(List<Long> mediaIds) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("MediaDetails"));
        query.addSelectColumn(Column.getColumn("MediaDetails", "*"));
        query.addSelectColumn(Column.getColumn("FileDetails", "*"));
        // An inner join, so an image whose FILEID matches no FileDetails row is left out of the
        // result.
        query.addJoin(new Join("MediaDetails", "FileDetails", new String[] {"FILEID"}, new String[] {"FILEID"}, Join.INNER_JOIN));
        query.setCriteria(new Criteria(Column.getColumn("MediaDetails", "MEDIAID"), mediaIds.toArray(), QueryConstants.IN));
        return DataAccessUtil.get(query);
    }

    /**
     * Looks only among the rows already in imageDO, so it finds only files of images that
     * getImageDO fetched.
     */
    public static Row getFileRow(DataObject imageDO, Long fileId) {
        return imageDO.getRow("FileDetails", new Criteria(Column.getColumn("FileDetails", "FILEID"), fileId, QueryConstants.EQUAL));
    }

    /** A stored PATH is relative to the server home; an absolute one is kept. */
    public static String getAbsolutePath(String storedPath) {
        File file = new File(storedPath);
        // For example, "files/a.png" becomes <server home>/files/a.png, while an absolute path
        // such as "/data/a.png" is returned as is.
        return file.isAbsolute() ? storedPath : new File(ServiceDeskUtil.getInstance().getServerHomeDir(), storedPath).getPath();
    }
}
