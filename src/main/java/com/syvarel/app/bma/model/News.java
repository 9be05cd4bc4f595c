/*
 * Holds one news item. InfoFragment rows and DetailFragment read its headline, detail, image path
 * and reference. A row passes the id on, and DetailFragment fetches the item again by that id.
 */
package com.syvarel.app.bma.model;

public class News {

    private String id;
    private String headline;
    private String detail;
    private String imagePath;
    private String refer;
    /**
     * The coordinates have setters but no getters, so nothing can read them back through this
     * class.
     */
    private double latitude;
    private double longitude;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getHeadline() {
        return headline;
    }

    public void setHeadline(String headline) {
        this.headline = headline;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getRefer() {
        return refer;
    }

    public void setRefer(String refer) {
        this.refer = refer;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }
}
