// Stand-in for Google Play services' AutocompleteFilter: predictions are never filtered (callers pass null).
package com.google.android.gms.location.places;

public final class AutocompleteFilter {
    private AutocompleteFilter() {
    }
}
