/*
 * Holds one area: an id, a name and a nameEn, written by setters and read back by getters.
 */
package com.syvarel.app.bma.model;

public class Area {

    private String id;
    private String name;
    private String nameEn;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNameEn() {
        return nameEn;
    }

    public void setNameEn(String nameEn) {
        this.nameEn = nameEn;
    }
}
