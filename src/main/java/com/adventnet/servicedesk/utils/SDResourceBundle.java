package com.adventnet.servicedesk.utils;

import java.util.Locale;
import java.util.ResourceBundle;

/** The i18n texts (ApplicationResources.properties) in a user's locale. */
public class SDResourceBundle {
    private final ResourceBundle bundle;

    /** The user's locale is the server's: the product keeps no locale per user. */
    public SDResourceBundle(Long userId) {
        bundle = ResourceBundle.getBundle("ApplicationResources", Locale.getDefault());
    }

    public String getString(String key) {
        return bundle.getString(key);
    }
}
