/*
 * Decodes standard Base64 text into a UTF-8 string.
 */
package com.af.v4.system.common.plugins.other;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Base64工具
 **/
public final class Base64Tools {
    public static String decode(String text) {
        // Malformed input throws IllegalArgumentException.
        return new String(Base64.getDecoder().decode(text), StandardCharsets.UTF_8);
    }
}
