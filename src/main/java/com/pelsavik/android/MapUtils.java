package com.pelsavik.android;

import java.util.HashMap;

/**
 * Builds a map in one expression from key/value entries, for example
 * asMap(entry("a", 1), entry("b", 2)). A later entry with the same key replaces an earlier one.
 */
public class MapUtils {

    @SafeVarargs
    public static <K, V> HashMap<K, V> asMap(Entry<K, V>... entries) {
        HashMap<K, V> map = new HashMap<K, V>();
        for (Entry<K, V> entry : entries) {
            map.put(entry.key, entry.value);
        }
        return map;
    }

    public static <K, V> Entry<K, V> entry(K key, V value) {
        return new Entry<K, V>(key, value);
    }

    /**
     * One key/value pair waiting to be put into a map.
     */
    public static class Entry<K, V> {
        final K key;
        final V value;

        public Entry(K key, V value) {
            this.key = key;
            this.value = value;
        }
    }
}
