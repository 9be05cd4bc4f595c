/*
 * Calls SoapConnector's static methods against the loopback SOAP service that StandIn.start sets
 * up. The calls covered are a place search with and without a radius, a setGcmCounter and getGcm
 * round trip for a freshly registered user, fault replies and an unreachable endpoint. The last
 * test sends all HTTP through a proxy port where nothing listens. It restores the properties in
 * finally so that later tests in the same JVM still reach the service.
 */
package com.syvarel.app.bma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.model.LatLng;
import com.syvarel.app.bma.connector.SoapConnector;
import com.syvarel.app.bma.model.Gcm;
import com.syvarel.app.bma.model.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.List;

/** The connector's calls that no screen makes, and what each call gives when the service fails. */
@RunWith(RobolectricTestRunner.class)
public class SoapConnectorTest {

    @Before
    public void setUp() throws Exception {
        StandIn.start();
    }

    @Test
    public void searchPlaceFindsByKeywordAndWithinTheRadius() throws Exception {
        // With the flag false, the coordinates and the radius "0" are passed but both matches are
        // expected; with true, only the one within "2000" of the given point remains.
        List<LatLng> all = SoapConnector.searchPlace("Monument", 0, 0, "0", false);
        List<LatLng> near = SoapConnector.searchPlace("Monument", 13.7649, 100.5383, "2000", true);

        assertEquals(2, all.size());
        assertEquals(1, near.size());
        assertEquals(13.7649, near.get(0).latitude, 1e-6);
        assertEquals(100.5383, near.get(0).longitude, 1e-6);
    }

    @Test
    public void setGcmCounterRecordsTheCountsThatGetGcmReads() {
        User user = new User();
        // The nanoTime suffix gives each run a new user name, so registration does not reuse a
        // name from an earlier run.
        user.setName("counter" + System.nanoTime());
        user.setPassword("cGFzcw==");
        user.setDob(new Date());
        assertTrue(SoapConnector.registerMember(user));
        // login gets the same encoded value that was set as the password, and the id it returns
        // keys the counter calls below.
        String id = SoapConnector.login(user.getName(), "cGFzcw==").getId();

        assertTrue(SoapConnector.setGcmCounter(id, "4", "12"));

        Gcm gcm = SoapConnector.getGcm(id);
        assertEquals("4", gcm.getNotiPublicCount());
        assertEquals("12", gcm.getNotiEventCount());
    }

    @Test
    public void aSoapFaultGivesNull() {
        // Id 999 is expected to draw a SOAP fault, which both getters turn into null rather than
        // throwing.
        assertNull(SoapConnector.getNews("999"));
        assertNull(SoapConnector.getEvent("999"));
    }

    @Test
    public void anUnreachableServiceGivesEmptyListsNullAndFalse() throws Exception {
        // every connection, loopback too, goes to a proxy port where nothing listens
        System.setProperty("http.nonProxyHosts", "");
        // The current port, set by StandIn.start to the service's port, is saved so the finally
        // block can put it back.
        String proxyPort = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyPort", "1");
        try {
            assertTrue(SoapConnector.listNews().isEmpty());
            assertTrue(SoapConnector.listEvents("0").isEmpty());
            assertTrue(SoapConnector.searchPlace("Monument", 0, 0, "0", false).isEmpty());
            assertNull(SoapConnector.getGcm("1"));
            assertNull(SoapConnector.login("demo", "ZGVtbzEyMzQ="));
            assertFalse(SoapConnector.forgetPassword("demo"));
        } finally {
            System.clearProperty("http.nonProxyHosts");
            System.setProperty("http.proxyPort", proxyPort);
        }
    }
}
