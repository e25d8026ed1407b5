// Stand-in for OSMBonusPack's GeocoderNominatim (org.osmdroid.bonuspack.location): the Nominatim
// geocoding server can't be reached here, so a reverse lookup answers one Address whose only line
// is the coordinates asked about. Own code; only the members IxbeNia calls.
package org.osmdroid.bonuspack.location;

import android.location.Address;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GeocoderNominatim {

    private final Locale mLocale;

    public GeocoderNominatim(Locale locale, String userAgent) {
        // userAgent is ignored here; the library sends it with each Nominatim request.
        mLocale = locale;
    }

    public static boolean isPresent() {
        return true;
    }

    public List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
        List<Address> addresses = new ArrayList<>();
        if (maxResults < 1) {
            return addresses;
        }
        Address address = new Address(mLocale);
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        address.setAddressLine(0, String.format(Locale.US, "%.5f, %.5f", latitude, longitude));
        addresses.add(address);
        return addresses;
    }
}
