package com.calvodex.servicedesk.additionalfields;

/** The rules of the additional fields (UDFs) of each category. */
public class AdditionalFieldUtil {
    private AdditionalFieldUtil() {
    }

    /**
     * Whether the values of selectable fields (pick lists, multi-selects) of the category are kept as
     * their text rather than as the ids of their options. Every category keeps the ids.
     */
    public static boolean saveSelectableValueAsText(String categoryName) {
        return false;
    }
}
