/*
 * Plain mutable holder of two public string fields, with no behaviour.
 */
package com.dratelix.rollo.api.models;

public class Package
{
    public String PackageVersion ;
    public String URL ;
}
