// Host stand-in for the device's geocoder (test class path only): a Robolectric shadow of
// android.location.Geocoder whose getFromLocation answers with the addresses a test sets
// (Robolectric's own ShadowGeocoder keeps them per Geocoder, and the app makes its own).
package de.brirazo.leica.sketchlibrary.fragments;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

@Implements(Geocoder.class)
public class GeocoderHost {
    public static List<Address> addresses = new ArrayList<>();

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        return new ArrayList<>(addresses.subList(0, Math.min(maxResults, addresses.size())));
    }
}
