package com.calvodex.servicedesk.security;

/** Encodes text for the place it is written to in a page: HTML content, or a JavaScript string. */
public class XSSEncoder {
    private static final XSSEncoder INSTANCE = new XSSEncoder();

    private XSSEncoder() {
    }

    public static XSSEncoder getInstance() {
        return INSTANCE;
    }

    private static final String[] HTML_REFERENCES = {"&amp;", "&lt;", "&gt;", "&quot;", "&#39;"};

    /** The text with &, <, >, " and ' as character references; "" for null. */
    public String encodeHTML(String text) {
        StringBuilder encoded = new StringBuilder();
        for (char c : (text == null ? "" : text).toCharArray()) {
            int special = "&<>\"'".indexOf(c);
            encoded.append(special >= 0 ? HTML_REFERENCES[special] : String.valueOf(c));
        }
        return encoded.toString();
    }

    /** The text for a quoted JavaScript string: every character but letters, digits, space, ",", "." and "_" as \\uXXXX; "" for null. */
    public String encodeJS(String text) {
        StringBuilder encoded = new StringBuilder();
        for (char c : (text == null ? "" : text).toCharArray()) {
            encoded.append(Character.isLetterOrDigit(c) || " ,._".indexOf(c) >= 0 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
        }
        return encoded.toString();
    }
}
