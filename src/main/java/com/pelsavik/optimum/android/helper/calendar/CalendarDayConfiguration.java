/*
 * Holds one calendar day: its date, whether it is highlighted, and two mutable lists of public and
 * private events that callers fill, clear and read.
 */
package com.pelsavik.optimum.android.helper.calendar;

import com.pelsavik.optimum.android.helper.posts.PostEvento;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

public class CalendarDayConfiguration {

    private Date date;
    private boolean isHighlighted = false;
    private ArrayList<PostEvento> publicEvents = new ArrayList<>();
    private ArrayList<PostEvento> privateEvents = new ArrayList<>();

    public CalendarDayConfiguration(Date date, boolean isHighlighted) {

        this.date = date;
        this.isHighlighted = isHighlighted;
    }

    /**
     * Clearing swaps in a new list instead of emptying the old one, so a list fetched earlier
     * through a getter keeps its old contents.
     */
    public void clearPublicEvents() {

        publicEvents = new ArrayList<>();
    }

    public void clearPrivateEvents() {

        privateEvents = new ArrayList<>();
    }

    public void addPublicEvent(PostEvento event) {

        publicEvents.add(event);
    }

    public void addPrivateEvent(PostEvento event) {

        privateEvents.add(event);
    }

    /**
     * Matches by reference (==), not equals, and removes only the first match; an event not in the
     * list leaves it unchanged.
     */
    public void removePrivateEvent(PostEvento event) {

        Iterator<PostEvento> iterator = privateEvents.iterator();

        while (iterator.hasNext()) {

            PostEvento currentPrivateEvent = iterator.next();

            if (event == currentPrivateEvent) {

                iterator.remove();
                break;
            }
        }
    }

    public Date getDate() {
        return date;
    }

    public boolean isHighlighted() {
        return isHighlighted;
    }

    /**
     * Returns the live list, so a caller's changes affect this day until the list is next cleared.
     */
    public ArrayList<PostEvento> getPublicEvents() {
        return publicEvents;
    }

    public ArrayList<PostEvento> getPrivateEvents() {
        return privateEvents;
    }

    public void setHighlighted(boolean isHilighted) {
        this.isHighlighted = isHilighted;
    }
}
