package com.adventnet.servicedesk.utils;

import java.util.HashMap;

/** The helpers of the MSP edition, where each account sends mail as its own sender. */
public class MSPFactory {
    private static final MSPDeskUtil DESK_UTIL = new MSPDeskUtil();

    private MSPFactory() {
    }

    public static MSPDeskUtil getMSPDeskUtil() {
        return DESK_UTIL;
    }

    /** The MSP accounts' senders. */
    public static class MSPDeskUtil {

        /** The sender {address: name} of the user's account; null, as no account is kept without the MSP edition. */
        public HashMap<String, String> getMSPSenderInfo(Long userId) {
            return null;
        }

        /** The sender {address: name} of the recipients' account; null, as no account is kept without the MSP edition. */
        public HashMap<String, String> getMSPSenderInfo(String toAddress, String ccAddress) {
            return null;
        }

        /**
         * Whether the analytics integration records the rename of a configuration value for the
         * record pkId of the module; true, as without the MSP edition no account keeps the value apart.
         */
        public boolean checkZRStaticDO(long moduleId, String columnAlias, String oldValue, String newValue, String referToAlias,
                String referToValue, long pkId) {
            return true;
        }
    }
}
