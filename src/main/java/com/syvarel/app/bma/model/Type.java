/*
 * Holds one event type: an id, a name and a menu label, each with an En variant, and a pin.
 * CctvApplication keeps the loaded types in its eventTypes list.
 */
package com.syvarel.app.bma.model;

public class Type {

    /**
     * Every field here is a String, including id, so each one is null until set and ids must be
     * compared with equals.
     */
    private String id;
    private String typeName;
    private String typeNameEn;
    private String typeMenu;
    private String typeMenuEn;
    private String pin;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public String getTypeNameEn() {
        return typeNameEn;
    }

    public void setTypeNameEn(String typeNameEn) {
        this.typeNameEn = typeNameEn;
    }

    public String getTypeMenu() {
        return typeMenu;
    }

    public void setTypeMenu(String typeMenu) {
        this.typeMenu = typeMenu;
    }

    public String getTypeMenuEn() {
        return typeMenuEn;
    }

    public void setTypeMenuEn(String typeMenuEn) {
        this.typeMenuEn = typeMenuEn;
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }
}
