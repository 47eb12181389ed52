package com.zentetix.miacore.core;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.zentetix.miacore.R;
import com.zentetix.miacore.utils.Utils;

/**
 * The map of a place (ZenteTixActivity.onMapClicked). A map is a renderer that is not rebuilt
 * here: this plain screen shows the place (the title it was opened with) and the coordinates it
 * was sent (extras lat and lng) in the map's info window.
 */
public class LocationsOnMapActivity extends ZenteTixActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onCreateContentView();
    }

    @Override
    public void onCreateContentView() {
        ViewGroup map = (ViewGroup) setContentView(R.layout.locations_on_map, R.id.map);
        String coordinates = Utils.parseObjectToString(Utils.getBundleValue(getIntent(), "lat")) + ", "
                + Utils.parseObjectToString(Utils.getBundleValue(getIntent(), "lng"));
        View place = (View) inflateMarkerView(coordinates, getNavBarTextView().getText().toString(), null, null)[0];
        if (place != null) {
            map.addView(place);
        }
        hideProgressDialog();
    }
}
