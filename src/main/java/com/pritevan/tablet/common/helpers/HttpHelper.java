package com.pritevan.tablet.common.helpers;

import java.net.URLDecoder;

/**
 * Decodes the URL-encoded text fields of the server's JSON.
 */
public class HttpHelper {

    public static String urlDecodeString(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (Exception e) {
            return value;
        }
    }
}
