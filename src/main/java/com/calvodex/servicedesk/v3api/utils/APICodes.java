package com.calvodex.servicedesk.v3api.utils;

/** API codes of the product's own failures. */
public class APICodes {
    private APICodes() {
    }

    public enum CodeEnum {
        /** The module does not take additional fields of that type. */
        UDF_TYPE_NOT_ALLOWED(4020),
        /** A reference entity offers no values. */
        OPTIONS_UNAVAILABLE(4021);

        private final int code;

        CodeEnum(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }
}
