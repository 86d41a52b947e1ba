/*
 * Pluggable formatting installed through Address.setGlobalFormatter; while set, these methods
 * replace Address's full-string and line formatting.
 */
package com.garnotec.android.sdk.data.location;

public interface AddressFormatter {
    String addressToString(Address address);
    String formatFirstAddressLine(Address address);
    String formatSecondAddressLine(Address address);
}
