package com.syvarel.app.bma.utils;

public class CctvConstant {

    /** Where the map starts: the centre of Bangkok. */
    public static final double DEFAULT_LATITUDE = 13.7563;
    public static final double DEFAULT_LONGITUDE = 100.5018;
}
