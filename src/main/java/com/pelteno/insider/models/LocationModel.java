package com.pelteno.insider.models;

/**
 * One stored geofence: a circle of radius metres around latitude/longitude; entered is 1 while
 * the device is inside it and 0 while outside.
 */
public class LocationModel {

    private String identifier;
    private double latitude;
    private double longitude;
    private double radius;
    private int entered;

    public LocationModel(String identifier, double latitude, double longitude, double radius, int entered) {
        this.identifier = identifier;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.entered = entered;
    }

    public String getIdentifier() {
        return identifier;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getRadius() {
        return radius;
    }

    public int isEntered() {
        return entered;
    }
}
