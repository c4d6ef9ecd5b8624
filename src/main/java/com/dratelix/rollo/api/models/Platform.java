/*
 * Plain mutable holder of four public fields; the Boolean may be null.
 */
package com.dratelix.rollo.api.models;

public class Platform {
    public String ServiceName ;
    public String NativeVersion ;
    public Boolean IsMandatory;
    public String StoreURL ;
}
