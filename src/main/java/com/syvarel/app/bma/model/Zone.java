/*
 * Holds one zone: an id, a name, a nameEn and coordinates. It has only setters, so nothing can be
 * read back from it through this class.
 */
package com.syvarel.app.bma.model;

public class Zone {

    private String id;
    private String name;
    private String nameEn;
    private double latitude;
    private double longitude;

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNameEn(String nameEn) {
        this.nameEn = nameEn;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }
}
