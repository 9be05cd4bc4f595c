/*
 * Checks encodeUrlWithThaiChar: the one Thai letter becomes its three UTF-8 bytes as upper-case
 * percent escapes, while every ASCII character is kept unchanged, including an existing %20, which
 * is not encoded a second time.
 */
package com.syvarel.app.bma;

import static org.junit.Assert.assertEquals;

import com.syvarel.app.bma.utils.ConnectionHelper;

import org.junit.Test;

public class ConnectionHelperTest {

    @Test
    public void thaiCharactersArePercentEncodedAsUtf8AndTheRestKept() throws Exception {
        assertEquals("http://127.0.0.1:8089/images/%E0%B8%81_a%20b.png?x=1",
                ConnectionHelper.encodeUrlWithThaiChar("http://127.0.0.1:8089/images/ก_a%20b.png?x=1").toString());
    }
}
