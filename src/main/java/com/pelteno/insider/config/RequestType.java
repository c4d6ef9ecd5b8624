/*
 * Tags each StaticUtils.startRequest call with the kind of request it is.
 */
package com.pelteno.insider.config;

public enum RequestType {
    STOP,
    GDPR_SET,
    PROOF,
    GEOFENCE_GET,
    GEOFENCE_NOTIFY
}
