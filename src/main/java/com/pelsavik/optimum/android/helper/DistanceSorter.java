package com.pelsavik.optimum.android.helper;

import android.location.Location;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Orders items by their distance from a reference location.
 */
public class DistanceSorter {

    /**
     * An item with a place; getLocation gives null when the item has none.
     */
    public interface ILocatable {
        Location getLocation();
    }

    private final Location location;

    /**
     * @param location the reference location; null when it is unknown.
     */
    public DistanceSorter(Location location) {
        this.location = location;
    }

    /**
     * Sorts the list in place, nearest first, and returns each item's distance in meters. Items
     * without a location get -1 and go last; equal distances keep their order. With no reference
     * location the list is left as it is and the map is empty.
     */
    public <T extends ILocatable> HashMap<T, Float> sort(List<T> items) {
        final HashMap<T, Float> distances = new HashMap<>();
        if (location == null || items == null) {
            return distances;
        }
        for (T item : items) {
            Location itemLocation = item.getLocation();
            distances.put(item, itemLocation == null ? -1f : location.distanceTo(itemLocation));
        }
        Collections.sort(items, new Comparator<T>() {
            @Override
            public int compare(T one, T other) {
                float d1 = distances.get(one);
                float d2 = distances.get(other);
                if (d1 < 0 || d2 < 0) {
                    // unknown distances go after the known ones
                    return d1 < 0 ? (d2 < 0 ? 0 : 1) : -1;
                }
                return Float.compare(d1, d2);
            }
        });
        return distances;
    }

    /**
     * A distance in meters as kilometers with one decimal, e.g. 1234 gives "1.2 km"; null gives "".
     */
    public String toKmString(Float meters) {
        if (meters == null) {
            return "";
        }
        return String.format(Locale.getDefault(), "%.1f km", meters / 1000f);
    }
}
