// Stand-in for Google Play services' AutocompletePrediction: one address; its place id is the address text.
package com.google.android.gms.location.places;

import android.text.style.CharacterStyle;

public final class AutocompletePrediction {
    private final String text;

    AutocompletePrediction(String text) {
        this.text = text;
    }

    public String getPlaceId() {
        return text;
    }

    public CharSequence getFullText(CharacterStyle matchStyle) {
        return text;
    }
}
