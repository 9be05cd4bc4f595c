/*
 * Holds one map point as its setters fill it: location and description text, each with an En
 * variant, coordinates, headline, detail, image URL, reference, type id and pin. Only location,
 * headline and the coordinates have getters, and MapFragment reads these to place and title each
 * marker.
 */
package com.syvarel.app.bma.model;

public class Cctv {

    private String id;
    private String ip;
    private String icon;
    /**
     * MapFragment uses location as the marker title when it is non-null and falls back to
     * headline, so a point with no location gets its headline as title.
     */
    private String location;
    private String locationEn;
    private String description;
    private String descriptionEn;
    /**
     * These are primitive doubles, so a point whose coordinates are never set has 0.0 for both and
     * sits at 0,0.
     */
    private double latitude;
    private double longitude;
    private String headline;
    private String detail;
    private String imageURL;
    private String reference;
    private int typeId;
    private String pin;

    public void setId(String id) {
        this.id = id;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setLocationEn(String locationEn) {
        this.locationEn = locationEn;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDescriptionEn(String descriptionEn) {
        this.descriptionEn = descriptionEn;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getHeadline() {
        return headline;
    }

    public void setHeadline(String headline) {
        this.headline = headline;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public void setImageURL(String imageURL) {
        this.imageURL = imageURL;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public void setTypeId(int typeId) {
        this.typeId = typeId;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }
}
