// Stand-in for kSOAP2's org.ksoap2.SoapEnvelope (no registry serves kSOAP2): only what the app calls.
package org.ksoap2;

public class SoapEnvelope {

    public static final int VER11 = 110;

    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    public final int version;

    public String encodingStyle;

    /** The request object written into the body (a SoapObject). */
    public Object bodyOut;

    /** The first child of the reply body (a SoapObject, or a SoapFault), set by the transport. */
    public Object bodyIn;

    public SoapEnvelope(int version) {
        this.version = version;
    }
}
