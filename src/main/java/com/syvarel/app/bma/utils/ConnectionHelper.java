package com.syvarel.app.bma.utils;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class ConnectionHelper {

    /**
     * The service's image URLs may hold Thai characters: each non-ASCII character is
     * percent-encoded as UTF-8, the rest of the URL is kept as it is.
     */
    public static URL encodeUrlWithThaiChar(String url) throws MalformedURLException {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < url.length(); ) {
            int c = url.codePointAt(i);
            if (c < 128) {
                builder.append((char) c);
            } else {
                for (byte b : new String(Character.toChars(c)).getBytes(StandardCharsets.UTF_8)) {
                    builder.append(String.format("%%%02X", b & 0xFF));
                }
            }
            i += Character.charCount(c);
        }
        return new URL(builder.toString());
    }
}
