/*
 * Holds two notification counts, notiPublicCount and notiEventCount, as strings, so any caller
 * must parse them before doing arithmetic.
 */
package com.syvarel.app.bma.model;

public class Gcm {

    private String notiPublicCount;
    private String notiEventCount;

    public String getNotiPublicCount() {
        return notiPublicCount;
    }

    public void setNotiPublicCount(String notiPublicCount) {
        this.notiPublicCount = notiPublicCount;
    }

    public String getNotiEventCount() {
        return notiEventCount;
    }

    public void setNotiEventCount(String notiEventCount) {
        this.notiEventCount = notiEventCount;
    }
}
