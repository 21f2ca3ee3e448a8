package com.pelsavik.android;

import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Like MapUtils, but the map keeps its keys in natural order, so keys must be Comparable and
 * non-null. A later entry with the same key replaces an earlier one.
 */
public class SortedMapUtils {

    @SafeVarargs
    public static <K, V> SortedMap<K, V> asMap(MapUtils.Entry<K, V>... entries) {
        SortedMap<K, V> map = new TreeMap<K, V>();
        for (MapUtils.Entry<K, V> entry : entries) {
            map.put(entry.key, entry.value);
        }
        return map;
    }

    public static <K, V> MapUtils.Entry<K, V> entry(K key, V value) {
        return new MapUtils.Entry<K, V>(key, value);
    }
}
