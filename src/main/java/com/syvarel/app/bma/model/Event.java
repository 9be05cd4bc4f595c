/*
 * Holds one event as a plain bean. DetailFragment shows its headline, detail, reference and image
 * path. It also holds coordinates, a numeric type, a pin, a road id, a photo field and start and
 * stop dates.
 */
package com.syvarel.app.bma.model;

import java.util.Date;

public class Event {

    private String id;
    private String headline;
    private String detail;
    private String imagePath;
    private String refer;
    /**
     * The coordinates and type default to 0 when unset, while the String and Date fields default
     * to null.
     */
    private double latitude;
    private double longitude;
    private int type;
    /**
     * pin has only a setter, so its value cannot be read back through this class.
     */
    private String pin;
    private String roadId;
    private String createEventPhoto;
    /**
     * The Date fields store the reference they are given and return it as stored, so a caller that
     * mutates a returned Date also changes the event.
     */
    private Date dateStart;
    private Date dateStop;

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

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public String getRoadId() {
        return roadId;
    }

    public void setRoadId(String roadId) {
        this.roadId = roadId;
    }

    public String getCreateEventPhoto() {
        return createEventPhoto;
    }

    public void setCreateEventPhoto(String createEventPhoto) {
        this.createEventPhoto = createEventPhoto;
    }

    public Date getDateStart() {
        return dateStart;
    }

    public void setDateStart(Date dateStart) {
        this.dateStart = dateStart;
    }

    public Date getDateStop() {
        return dateStop;
    }

    public void setDateStop(Date dateStop) {
        this.dateStop = dateStop;
    }
}
