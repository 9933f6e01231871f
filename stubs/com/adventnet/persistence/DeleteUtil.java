// Stand-in for the vendor persistence framework's DeleteUtil: runs a DeleteQuery.
package com.adventnet.persistence;

import com.adventnet.ds.query.DeleteQuery;

public class DeleteUtil {
    private DeleteUtil() {
    }

    /** The number of rows deleted. */
    public static int executeDelete(DeleteQuery query) throws DataAccessException {
        return DataAccess.delete(query);
    }
}
