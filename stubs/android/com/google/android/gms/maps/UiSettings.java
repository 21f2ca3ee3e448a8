// Stand-in for the Google Maps Android API's UiSettings, because the served Maps SDK (17+) is built
// on androidx, not on the support library this app uses. This map draws no toolbar, so the setting
// is only kept.
package com.google.android.gms.maps;

public final class UiSettings {

    private boolean mapToolbarEnabled = true;

    UiSettings() {
    }

    public void setMapToolbarEnabled(boolean enabled) {
        this.mapToolbarEnabled = enabled;
    }
}
