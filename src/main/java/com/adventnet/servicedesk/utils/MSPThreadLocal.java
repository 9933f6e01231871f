package com.adventnet.servicedesk.utils;

import java.util.HashMap;

/** The MSP account the current thread works for: key "1" holds the account id. */
public class MSPThreadLocal {
    private static final ThreadLocal<HashMap> ACCOUNT = new ThreadLocal<>();

    /** The thread's account map; null when none is set. */
    public static HashMap get() {
        return ACCOUNT.get();
    }

    public static void set(HashMap accountMap) {
        ACCOUNT.set(accountMap);
    }
}
