// Stand-in for kSOAP2's org.ksoap2.serialization.SoapPrimitive: the text of an element without child elements.
package org.ksoap2.serialization;

public class SoapPrimitive {

    private final String name;
    private final String value;

    public SoapPrimitive(String name, String value) {
        this.name = name;
        this.value = value == null ? "" : value;
    }

    public String getName() {
        return name;
    }

    /** The element text as a String ("" when empty). */
    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
