package com.adventnet.servicedesk.security;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** Encodings of values written to the files of the server's tools. */
public class Encoder {

    private Encoder() {
    }

    /**
     * The value in base 64 (its UTF-8 bytes), as the tools' configuration files keep values that
     * are not to be read at sight, such as a proxy password. Decoding base 64 gives it back.
     */
    public static String convertToNewBase(String value) {
        return Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));
    }
}
