/*
 * Stand-in for Google Play services' exception thrown when Play services needs repair by the user.
 */
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
    /**
     * Play services' own constructor also takes a status code and an Intent.
     */
    public GooglePlayServicesRepairableException(String message) {
        super(message);
    }
}
