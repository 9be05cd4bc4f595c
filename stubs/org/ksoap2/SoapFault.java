// Stand-in for kSOAP2's org.ksoap2.SoapFault: a SOAP fault reply, its faultstring as the message.
package org.ksoap2;

import java.io.IOException;

public class SoapFault extends IOException {

    private static final long serialVersionUID = 1L;

    public final String faultcode;
    public final String faultstring;

    public SoapFault(String faultcode, String faultstring) {
        super(faultstring);
        this.faultcode = faultcode;
        this.faultstring = faultstring;
    }
}
