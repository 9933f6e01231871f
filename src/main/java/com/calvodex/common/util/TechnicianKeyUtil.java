package com.calvodex.common.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;

/**
 * Technician keys of the REST API. A key is stored only in its encrypted form.
 */
public class TechnicianKeyUtil {
    private static TechnicianKeyUtil technicianKeyUtil = null;

    public static synchronized TechnicianKeyUtil getInstance() {
        if (technicianKeyUtil == null) {
            technicianKeyUtil = new TechnicianKeyUtil();
        }
        return technicianKeyUtil;
    }

    /** The stored form of a key: its SHA-256 digest in hex. */
    public String getEncryptedTechKey(String techKey) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(techKey.getBytes(StandardCharsets.UTF_8)));
    }

    /** The AaaLogin row of the key's owner; an empty DataObject for an unknown key. */
    public DataObject getTechnicianKeyLoginInfo(String encryptedTechKey) throws Exception {
        return getLoginInfo("TechnicianKey", "TECHNICIAN_KEY", encryptedTechKey);
    }

    /** The AaaLogin row of the login that keyTable's row with that key points at. */
    public static DataObject getLoginInfo(String keyTable, String keyColumn, String key) throws Exception {
        SelectQueryImpl query = new SelectQueryImpl(Table.getTable(keyTable));
        query.addSelectColumn(Column.getColumn("AaaLogin", "*"));
        query.addJoin(new Join(keyTable, "AaaLogin", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, 2));
        query.setCriteria(new Criteria(Column.getColumn(keyTable, keyColumn), key, QueryConstants.EQUAL));
        return DataAccessUtil.get(query);
    }
}
