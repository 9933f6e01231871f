package com.adventnet.servicedesk.utils;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

/** The i18n texts (ApplicationResources.properties) in a user's locale. */
public class SDResourceBundle {
    private final ResourceBundle bundle;

    private SDResourceBundle(ResourceBundle bundle) {
        this.bundle = bundle;
    }

    /** The user's locale is the server's: the product keeps no locale per user. */
    public SDResourceBundle(Long userId) {
        bundle = ResourceBundle.getBundle("ApplicationResources", Locale.getDefault());
    }

    /** The bundle in the locale of the request. */
    public SDResourceBundle(HttpServletRequest request) {
        bundle = ResourcesUtil.getInstance().getResourceBundle(request);
    }

    /** The bundle in the server's locale. */
    public static SDResourceBundle getDefaultLocaleResourceBundle() {
        return new SDResourceBundle(ResourceBundle.getBundle("ApplicationResources", Locale.getDefault()));
    }

    /** The bundle in US English, whatever the server's locale. */
    public static SDResourceBundle getDefaultUSLocaleResourceBundle() {
        return new SDResourceBundle(ResourceBundle.getBundle("ApplicationResources", Locale.US,
                ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_DEFAULT)));
    }

    public String getString(String key) {
        return bundle.getString(key);
    }

    /** The text of the key with its {0}, {1}... replaced by the arguments. */
    public String getString(String key, Object[] args) {
        return MessageFormat.format(bundle.getString(key), args);
    }
}
