/*
 * Adapter of country entries that also maps each uppercase country code to its list position. It
 * rejects a second entry with the same code and finds an entry's position by code. Every add path
 * funnels into add(code, name, zone), and sort rebuilds the map after reordering.
 */
package com.pelsavik.optimum.android.helper.ecommerce;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;

public class CountryAdapter extends ArrayAdapter<CountryAdapter.CountryEntry> {

    public CountryAdapter(Context context, int resource) {
        super(context, resource);
    }

    /**
     * Keys are uppercased codes, with a null code stored as ""; values are adapter positions. Only
     * add and sort update this map.
     */
    private HashMap<String,Integer> entryMap = new HashMap<>();
    public boolean add(String code, String name, String zone) {
        // Uses the same normalisation as CountryEntry, so "it" and "IT" count as duplicates; a
        // duplicate is dropped and false is returned.
        if (entryMap.containsKey(code == null ? "" : code.toUpperCase())) return false;

        CountryEntry entry = new CountryEntry(code, name, zone);
        super.add(entry);

        // The entry was just appended, so its position is count minus one.
        entryMap.put(entry.getCode(), this.getCount()-1);
        return true;
    }

    @Override
    public void add(CountryEntry object) {
        // Rebuilds the entry through the checked path; a duplicate is ignored silently because
        // this overload returns nothing.
        this.add(object.getCode(), object.getName(), object.getZone());
    }

    @Override
    public void addAll(Collection<? extends CountryEntry> collection) {
        // Each item goes through the duplicate check one at a time.
        for (CountryEntry item : collection) {
            this.add(item.getCode(), item.getName(), item.getZone());
        }
    }

    @Override
    public void addAll(CountryEntry... items) {
        for (CountryEntry item : items) {
            this.add(item.getCode(), item.getName(), item.getZone());
        }
    }

    @Override
    public void sort(Comparator<? super CountryEntry> comparator) {
        // Sorting moves entries, so every stored position is rebuilt from the new order.
        super.sort(comparator);

        entryMap.clear();
        for (int i = 0; i < this.getCount(); i++) {
            CountryEntry item = getItem(i);
            entryMap.put(item.getCode(), i);
        }
    }

    public void sortByName() {
        sort(CountryAdapter.CountryEntry.nameComparator);
    }

    /**
     * Returns null when no entry has this code.
     */
    public Integer getPositionByCode(String code) {
        return entryMap.get(code == null ? "" : code.toUpperCase());
    }

    public static class CountryEntry {
        private String code = "";
        private String name = "";
        private final String zone;

        public CountryEntry(String code, String name, String zone) {
            // A code is stored uppercased, and null becomes "", to match the adapter's map keys.
            this.code = code == null ? "" : code.toUpperCase();
            this.name = name;
            this.zone = zone;
        }

        public String getCode() { return this.code; }

        public String getName() { return this.name; }

        public String getZone() { return this.zone; }

        @Override
        public String toString() {
            return this.getName();
        }

        /**
         * Two entries are equal when their normalised codes match, whatever their names or zones.
         */
        @Override
        public boolean equals(Object that) {
            if (!(that instanceof CountryEntry)) return false;

            String thatCode = ((CountryEntry)that).getCode();
            return this.getCode().equals(thatCode);
        }

        /**
         * Orders by String.compareTo, which is case-sensitive: "Zambia" sorts before "albania".
         */
        public static Comparator<? super CountryEntry> nameComparator = new Comparator<CountryEntry>() {

            @Override
            public int compare(CountryEntry c1, CountryEntry c2) {
                return c1.getName().compareTo(c2.getName());
            }
        };
    }
}
