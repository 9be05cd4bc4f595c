// Stand-in for kSOAP2's org.ksoap2.serialization.PropertyInfo: a named request value.
package org.ksoap2.serialization;

/**
 * Holds no type, unlike kSOAP2's PropertyInfo, which has setType.
 */
public class PropertyInfo {

    private String name;
    private String namespace;
    private Object value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
