// Stand-in for the vendor persistence framework's JTA transaction manager: a transaction is active
// while the current thread is inside a DataAccess write, which begins and ends it.
package com.adventnet.persistence;

import javax.transaction.NotSupportedException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

public class DataAccessTransactionManager implements TransactionManager {
    private static final DataAccessTransactionManager INSTANCE = new DataAccessTransactionManager();
    /** How deep the current thread is in DataAccess writes (a change listener may write again). */
    private static final ThreadLocal<int[]> DEPTH = ThreadLocal.withInitial(() -> new int[1]);

    private DataAccessTransactionManager() {
    }

    public static DataAccessTransactionManager getInstance() {
        return INSTANCE;
    }

    static void enter() {
        DEPTH.get()[0]++;
    }

    static void leave() {
        DEPTH.get()[0]--;
    }

    /** STATUS_ACTIVE inside a DataAccess write of this thread, else STATUS_NO_TRANSACTION. */
    public int getStatus() {
        return DEPTH.get()[0] > 0 ? Status.STATUS_ACTIVE : Status.STATUS_NO_TRANSACTION;
    }

    public Transaction getTransaction() {
        return null;
    }

    public Transaction suspend() {
        return null;
    }

    public void begin() throws NotSupportedException {
        throw new NotSupportedException("Only DataAccess writes begin transactions");
    }

    public void commit() {
        throw new IllegalStateException("DataAccess writes commit their own transactions");
    }

    public void rollback() {
        throw new IllegalStateException("DataAccess writes roll back their own transactions");
    }

    public void setRollbackOnly() {
        throw new IllegalStateException("DataAccess writes roll back their own transactions");
    }

    public void resume(Transaction transaction) throws SystemException {
        throw new SystemException("Transactions are not suspended");
    }

    public void setTransactionTimeout(int seconds) {
    }
}
