package com.calvodex.sdpod.v3api.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.SelectQuery;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

/** Queries whose answer is one number. */
public class DButilities {
    private static final DButilities INSTANCE = new DButilities();

    private DButilities() {
    }

    public static DButilities getInstance() {
        return INSTANCE;
    }

    /** The column (1-based) of the query's first row as a number; 0 when there is no row or no value. */
    public long executeAndGetCountFromDB(SelectQuery query, int columnIndex) throws Exception {
        List<Object> params = new ArrayList<>();
        String sql = RelationalAPI.getInstance().getSelectSQL(query, params);
        try (Connection connection = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = connection.prepareStatement(sql)) {
            for (int i = 0; i < params.size(); i++) {
                ps.setObject(i + 1, params.get(i));
            }
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getLong(columnIndex) : 0;
            }
        }
    }
}
