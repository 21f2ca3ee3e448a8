/*
 * Shows a scrollable calendar built from a JSON configuration, one header row per month followed
 * by one row per day, and fills each day with public events, the subscriber's private events and
 * events read from the phone's calendar. setJson or onViewCreated starts buildCalendar. It
 * inflates the rows on a background thread and posts each one to the list on the UI thread, then
 * calls populateCalendar. That method chains the public load, the private load and the device
 * calendar read, each going through addEvents and then updateCalendarWithEvents. Three maps tie
 * views to month and day configurations so that event rows, scrolling to today and the background
 * change can find their views.
 */
package com.pelsavik.optimum.android.fragment;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.pelsavik.optimum.android.OptimumApplication;
import com.pelsavik.optimum.android.R;
import com.pelsavik.optimum.android.communication.DjangoProxy;
import com.pelsavik.optimum.android.communication.OptimumProxy;
import com.pelsavik.optimum.android.helper.StickyScrollView;
import com.pelsavik.optimum.android.helper.calendar.CalendarConfiguration;
import com.pelsavik.optimum.android.helper.calendar.CalendarDayConfiguration;
import com.pelsavik.optimum.android.helper.calendar.CalendarMonthConfiguration;
import com.pelsavik.optimum.android.helper.posts.Post;
import com.pelsavik.optimum.android.helper.posts.PostEvento;
import com.pelsavik.optimum.android.helper.subscriber.Subscriber;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself with the StickyScrollView, so that onHeaderChanged receives the month header
 * view currently pinned at the top.
 */
public class CalendarFragment extends Fragment implements StickyScrollView.Listener {


    /**
     * Name of the SharedPreferences file holding one boolean per event, keyed by the event id as
     * text, that says whether to notify the day before; setPrivateEventsHasToBeNotified reads it.
     */
    public static final String NOTIFICATION_VALUES_PREFERENCES = "notification_prefs";
    /**
     * Category compared case-insensitively in addEvents; an event with this category highlights
     * every configured day it covers.
     */
    private static final String CATEGORIA_FESTIVITA = "feste";

    private StickyScrollView stickyScrollView;
    private ImageView bgContainer;
    /**
     * Parsed from the JSON passed to setJson; buildCalendar and populateCalendar do nothing while
     * it is null.
     */
    private CalendarConfiguration configuration;
    private View rootView;
    private ViewGroup list;
    private HashMap<View, CalendarMonthConfiguration> headerViewMap = new HashMap<>(); // Mappa utilizzata per mappare il giusto mese per la corretta view da visualizzare in top
    private HashMap<CalendarMonthConfiguration, View> monthViewMap = new HashMap<>(); // Mappa utilizzata per mappare la view corretta per un determinato mese
    /**
     * Keys are the Date objects of the day configurations, and Date equality compares
     * milliseconds, so lookups in addEventsToCalendar and scrollToCurrentDay work because they
     * pass those same dates.
     */
    private HashMap<Date, View> dayViewMap = new HashMap<>(); // Mappa utilizzata per mappare la view corretta per un determinato giorno
    /**
     * Last header reported by onHeaderChanged; it is null until the first call, which makes the
     * first background transition go from the month to itself.
     */
    private View previousHeader;
    private View loader;
    /**
     * Set from getUniqueId each time READ_CALENDAR is requested; onRequestPermissionsResult
     * ignores results carrying any other code.
     */
    private int readCalendarEventsRequestCode;
    private View noPermissionView;
    private DjangoProxy djangoProxy = new DjangoProxy();
    /**
     * Set only in onPostExecute; onViewCreated uses it to redraw private events from data already
     * held, instead of building the rows again when the view is recreated.
     */
    private boolean isCalendarBuilt = false;

    /**
     * Replaces the configuration and builds at once; if the view is not created yet, list is null,
     * buildCalendar returns, and onViewCreated does the build later.
     */
    public void setJson(JSONObject json) {
        configuration = new CalendarConfiguration(json);
        buildCalendar();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept across calls, so when this fragment comes back from the back
        // stack its built rows are reused. The list starts hidden behind the loader only on first
        // inflation, until updateCalendarWithEvents swaps them.
        if (this.rootView == null) {
            this.rootView = inflater.inflate(R.layout.calendar_fragment, container, false);
            this.list = (ViewGroup) this.rootView.findViewById(R.id.calendar_fragment_list);
            this.loader = rootView.findViewById(R.id.calendar_fragment_loader);
            this.bgContainer = (ImageView) this.rootView.findViewById(R.id.calendar_fragment_background_container);
            this.noPermissionView = this.rootView.findViewById(R.id.calendar_fragment_no_permission_view);
            this.stickyScrollView = (StickyScrollView) this.rootView.findViewById(R.id.calendar_fragment_stickyscrollview);
            this.stickyScrollView.registerListener(this);
            this.list.setVisibility(View.GONE);
            this.loader.setVisibility(View.VISIBLE);
        }
        return this.rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Sets the activity title each time the view is created, since the detail fragment shown
        // in the same container can change it.
        getActivity().setTitle(getString(R.string.calendar));

        // The first time, the calendar is built. Afterwards only the private-event rows are
        // redrawn from the lists stored in the day configurations.
        if (!this.isCalendarBuilt) {
            buildCalendar();
        } else {
            updateCalendarWithEvents(EventType.PRIVATE_EVENTS);
        }
    }

    private void buildCalendar() {
        if (list != null && configuration != null) {
            // Without calendar access for the subscriber, the no-permission view is shown,
            // Subscriber.destroy is called with the application context, and the list stays hidden
            // behind the loader.
            if (!Subscriber.getInstance().canViewCalendar()) {
                noPermissionView.setVisibility(View.VISIBLE);
                Subscriber.destroy(getActivity().getApplicationContext());
            } else {
                // Removes rows from an earlier build, so that a second setJson does not append a
                // second copy of every month.
                list.removeAllViews();

                final CalendarFragment fragment = this;
                // Le view vengono costruite di conseguenza in un thread priva di UI
                new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... params) {
                        // Months and their days are walked in order, and each runOnUiThread post
                        // is queued in the same order, so the list shows a header followed by its
                        // days, month after month.
                        ArrayList<CalendarMonthConfiguration> months = configuration.getMonths();
                        for (CalendarMonthConfiguration month : months) {
                            // Costruisce le view L'intestazione del mese
                            fragment.addHeader(month);
                            ArrayList<CalendarDayConfiguration> days = month.getDays();

                            // Costruisce le view di ogni giorno del mese utilizzando il layout calendar_list_item.xml
                            for (CalendarDayConfiguration day : days) {
                                fragment.addDay(day, month);
                            }
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        // onPostExecute is queued on the UI thread after every addView post from
                        // doInBackground, so all rows are in the list before events are loaded
                        // into them.
                        fragment.isCalendarBuilt = true;
                        fragment.populateCalendar();
                    }

                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * Runs on the background thread: the view is inflated and filled while still detached, and
     * only the addView call is posted to the UI thread. A detached fragment returns without adding
     * anything.
     */
    private void addHeader(CalendarMonthConfiguration monthConfig) {
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        Calendar monthCal = Calendar.getInstance();
        // Month and year shown in the header come from its starting date, read through a Calendar
        // in the default time zone.
        monthCal.setTime(monthConfig.getHeaderStartingDate());

        final ViewGroup header = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.calendar_list_header, null, false);
        ViewGroup root = (ViewGroup) header.findViewById(R.id.calendar_list_header_root);
        TextView month = (TextView) header.findViewById(R.id.calendar_list_header_month);
        TextView year = (TextView) header.findViewById(R.id.calendar_list_header_year);

        // A colour missing from the payload is null, and the layout's colour stays.
        if (configuration.getHeaderColor() != null) {
            root.setBackgroundColor(Color.parseColor(configuration.getHeaderColor()));
        }
        if (configuration.getHeaderTextColor() != null) {
            month.setTextColor(Color.parseColor(configuration.getHeaderTextColor()));
            year.setTextColor(Color.parseColor(configuration.getHeaderTextColor()));
        }
        // NB: i mesi per il calendar java partono da 0!!!
        month.setText(getMonthName(monthCal.get(Calendar.MONTH)));
        year.setText(String.valueOf(monthCal.get(Calendar.YEAR)));

        // relazione tra la view header e il mese
        headerViewMap.put(header, monthConfig);
        // relazione tra mese e la view header
        monthViewMap.put(monthConfig, header);

        final CalendarFragment fragment = this;
        // Adding to list touches the attached view hierarchy, so this step alone is posted to the
        // UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Inserisco l'elemento del calendario nella view
                fragment.list.addView(header);
            }
        });
    }

    /**
     * Builds one day row in the same way as addHeader: it is inflated off the UI thread, gets a
     * click listener that opens the day detail, is registered in dayViewMap by date, and is then
     * posted to the list.
     */
    private void addDay(final CalendarDayConfiguration dayConfig, final CalendarMonthConfiguration monthConfig) {
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        Calendar dayCal = Calendar.getInstance();
        dayCal.setTime(dayConfig.getDate());

        final ViewGroup item = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.calendar_list_item, null, false);
        ViewGroup root = (ViewGroup) item.findViewById(R.id.calendar_list_item_root);
        TextView day = (TextView) item.findViewById(R.id.calendar_list_item_day);

        // Only days already highlighted in the configuration get the colour here; days highlighted
        // later by holiday events are coloured in addEventsToCalendar.
        if (dayConfig.isHighlighted() && configuration.getHighlightedDayBgColor() != null) {
            root.setBackgroundColor(Color.parseColor(configuration.getHighlightedDayBgColor()));
        }

        // Day of month followed by the first three letters of the default-locale weekday name; in
        // English, a Thursday the 5th reads "5 Thu".
        day.setText(String.format("%1$s %2$s", dayCal.get(Calendar.DAY_OF_MONTH), getDayName(dayConfig.getDate()).substring(0, 3)));
        item.setClickable(true);
        final CalendarFragment fragment = this;
        item.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Apertura del fragment di dettaglia passando tutte le info
                fragment.openDayDetailFragment(dayConfig, monthConfig, fragment.configuration);
            }
        });

        // relazione tra giorno e la view corrispondente
        dayViewMap.put(dayConfig.getDate(), item);

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Inserisco l'elemento del calendario nella view
                fragment.list.addView(item);
            }
        });
    }

    /**
     * Full default-locale month name for a 0-based index, as returned by Calendar.MONTH; 0 gives
     * the first month.
     */
    private String getMonthName(int month) {
        DateFormatSymbols dfs = new DateFormatSymbols();
        return dfs.getMonths()[month];
    }

    /**
     * Full weekday name formatted with the default locale.
     */
    private String getDayName(Date date) {
        String dayOfTheWeek = new SimpleDateFormat("EEEE").format(date); // Thursday
        return dayOfTheWeek;
    }

    /**
     * Procedura da eseguire in background per ogni evento restituito dal server
     */
    private void populateCalendar() {
        // Runs only after the rows exist. Public events are fetched first; only when they arrive
        // is the subscriber's private list requested, and only after that is the device calendar
        // read. Each callback checks isAdded, so a response that arrives after the fragment is
        // detached is ignored.
        if (list != null && configuration != null) {
            final CalendarFragment fragment = this;
            OptimumApplication.getInstance().getOptimumProxy().startLoadPosts(getActivity(), configuration.getPublicEventsUrl(), false, new OptimumProxy.JsonArrayResultCallback() {
                @Override
                public void call(JSONArray events) {
                    if (isAdded()) {
                        final ArrayList<PostEvento> publicEvents = Post.createList(events, PostEvento.class);
                        // lo aggiungo a tutti i giorni
                        fragment.addEvents(publicEvents, EventType.PUBLIC_EVENTS);
                        // Chiedo al server gli eventi privati dell'iscritto
                        fragment.djangoProxy.startJsonArrayRequest(fragment.getActivity(), fragment.configuration.getPrivateEventsUrlWithSubscriberId(), new OptimumProxy.JsonArrayResultCallback() {
                            @Override
                            public void call(JSONArray djangoEvents) {
                                if (fragment.isAdded()) {
                                    // Each server private event is converted into the JSON shape
                                    // Post.createList parses; an element that throws JSONException
                                    // is logged and left out, while the rest are still added.
                                    JSONArray optimumEvents = new JSONArray();
                                    for (int i = 0; i < djangoEvents.length(); i++) {
                                        try {
                                            JSONObject e = (JSONObject) djangoEvents.get(i);
                                            optimumEvents.put(fragment.djangoProxy.buildOptimumEventFromDjangoEvent(e));
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    final ArrayList<PostEvento> events = Post.createList(optimumEvents, PostEvento.class);
                                    // Recupero l'array degli allarmi da incastrare a ciascun giorno, associato al singolo utente iscritto
                                    fragment.setPrivateEventsHasToBeNotified(events);
                                    // Aggiungo gli eventi caricati dal backend ai giorni
                                    fragment.addEvents(events, EventType.PRIVATE_EVENTS);
                                    // Request to read from the phone calendar
                                    readGoogleCalendarEvents();
                                }
                            }
                        }, 0, null);
                    }
                }
            });
        }
    }

    /**
     * Recupera l'elenco degli eventi per i quali l'utente ha impostato la notifica il gironre prima
     * e li aggiunge all'array di eventi
     *
     * @param privateEvents
     */
    private void setPrivateEventsHasToBeNotified(ArrayList<PostEvento> privateEvents) {
        // For each event the key is its id as text, so an event with id 42 reads "42". A missing
        // key gives false, which clears the flag on the event.
        SharedPreferences preferences = getActivity().getSharedPreferences(NOTIFICATION_VALUES_PREFERENCES, Context.MODE_PRIVATE);
        boolean hasToBeNotifiedTheDayBefore;
        for (PostEvento event : privateEvents) {
            hasToBeNotifiedTheDayBefore = preferences.getBoolean(String.valueOf(event.getId()), false);
            event.setToBeNotifiedTheDayBefore(hasToBeNotifiedTheDayBefore);
            // setAlarm schedules the reminder under the event id: give it back, so that it can be cancelled.
            if (hasToBeNotifiedTheDayBefore) {
                event.setNotificationIntentId(event.getId());
            }
        }
    }

    /**
     * Aggiunge ciascun evento all'array di eventi del giorno corrispondente segnato in backend (postEvento.data)
     *
     * @param events
     * @param type   Tipo di evento: PUBLIC o PRIVATE
     */
    private void addEvents(ArrayList<PostEvento> events, EventType type) {
        // Device calendar events are not cleared here, so they join the private lists that the
        // backend batch just refilled rather than replacing them; public and private batches clear
        // their own lists first.
        ArrayList<CalendarMonthConfiguration> months = configuration.getMonths();
        // Prima di aggiungere gli eventi li rimuovo dalla lista perchè altrimenti raddoppiano se multiday event
        if (type == EventType.PUBLIC_EVENTS) {
            for (CalendarMonthConfiguration month : months) {
                for (CalendarDayConfiguration day : month.getDays()) {
                    day.clearPublicEvents();
                }
            }
        } else if (type == EventType.PRIVATE_EVENTS) {
            for (CalendarMonthConfiguration month : months) {
                for (CalendarDayConfiguration day : month.getDays()) {
                    day.clearPrivateEvents();
                }
            }
        }
        for (PostEvento event : events) {
            Calendar daData = Calendar.getInstance();
            daData.setTime(event.getDaData());
            Calendar aData = Calendar.getInstance();
            aData.setTime(event.getAData());
            // Single-day check compares day of month and month only, not the year; such an event
            // goes to just its start day.
            if (daData.get(Calendar.DAY_OF_MONTH) == aData.get(Calendar.DAY_OF_MONTH) && daData.get(Calendar.MONTH) == aData.get(Calendar.MONTH)) {
                // Null when the date falls outside the configured months or days, and the event is
                // then not placed.
                int[] indexes = this.monthAndDayIndexPathForDate(daData.getTime());
                if (indexes != null) {
                    if (type == EventType.PUBLIC_EVENTS) {
                        months.get(indexes[0]).getDays().get(indexes[1]).addPublicEvent(event);
                    } else if (type == EventType.PRIVATE_EVENTS || type == EventType.GOOGLE_CALENDAR_EVENTS) {
                        months.get(indexes[0]).getDays().get(indexes[1]).addPrivateEvent(event);
                    }
                    // se il giorno è una festività segno il giorno come highlighted
                    if (event.getCategoria().equalsIgnoreCase(CATEGORIA_FESTIVITA))
                        months.get(indexes[0]).getDays().get(indexes[1]).setHighlighted(true);
                }
            } else {
                // Per tutti i giorni entro la data iniziale e la data finale aggiungo l'evento
                Calendar startOfEvent = Calendar.getInstance();
                Calendar endOfEvent = Calendar.getInstance();
                startOfEvent.setTime(event.getDaData());
                endOfEvent.setTime(event.getAData());
                // Counts one-day steps from start until it reaches or passes the end. For example,
                // 10 Mar 09:00 to 12 Mar 08:00 steps to 11 Mar 09:00 and then 12 Mar 09:00, giving
                // diffDays = 2. Because the last step overshoots, a partial final day is still
                // counted. A last step that lands on the day after the end is taken back.
                int diffDays = 0;
                while (startOfEvent.before(endOfEvent)) {
                    startOfEvent.add(Calendar.DATE, 1);
                    diffDays++;
                }
                if (diffDays > 0 && startOfEvent.get(Calendar.DAY_OF_YEAR) != endOfEvent.get(Calendar.DAY_OF_YEAR)) {
                    diffDays--;
                }
                // Each day is derived again from the start date plus i, rather than by stepping
                // the counting Calendar, so the days placed are start, start+1 … start+diffDays.
                // For example, diffDays = 2 from 10 Mar places the event on 10, 11 and 12 Mar.
                for (int i = 0; i <= diffDays; i++) {
                    startOfEvent.setTime(event.getDaData());
                    startOfEvent.add(Calendar.DAY_OF_MONTH, i);
                    int[] indexes = this.monthAndDayIndexPathForDate(startOfEvent.getTime());
                    if (indexes != null) {
                        if (type == EventType.PUBLIC_EVENTS) {
                            months.get(indexes[0]).getDays().get(indexes[1]).addPublicEvent(event);
                        } else if (type == EventType.PRIVATE_EVENTS || type == EventType.GOOGLE_CALENDAR_EVENTS) {
                            months.get(indexes[0]).getDays().get(indexes[1]).addPrivateEvent(event);
                        }
                        // se il giorno è una festività segno il giorno come highlighted
                        if (event.getCategoria().equalsIgnoreCase(CATEGORIA_FESTIVITA))
                            months.get(indexes[0]).getDays().get(indexes[1]).setHighlighted(true);
                    }
                }
            }
        }
        // Redraws only the containers of this type for every day, then scrolls to today and shows
        // the list.
        updateCalendarWithEvents(type);
    }

    /**
     * Ricerca il giorno nella lista dei giorni e restituisce l'indice del giorno nella lista e l'indice del mese nella lista
     *
     * @param date
     * @return
     */
    private int[] monthAndDayIndexPathForDate(Date date) {
        Calendar dateToCompare = Calendar.getInstance();
        dateToCompare.setTime(date);
        ArrayList<CalendarMonthConfiguration> months = configuration.getMonths();
        for (int i = 0; i < months.size(); i++) {
            CalendarMonthConfiguration monthConfig = months.get(i);
            // verifico se il mese è quello corrispondente alla data passata
            Calendar dateOfMonth = Calendar.getInstance();
            dateOfMonth.setTime(monthConfig.getHeaderStartingDate());

            if (dateOfMonth.get(Calendar.YEAR) == dateToCompare.get(Calendar.YEAR) &&
                    dateOfMonth.get(Calendar.MONTH) == dateToCompare.get(Calendar.MONTH)) {
                // è il mese corrispondente, scorro tutti i giorni fino a raggiungere la data corrispondente
                ArrayList<CalendarDayConfiguration> days = monthConfig.getDays();
                for (int j = 0; j < days.size(); j++) {
                    CalendarDayConfiguration dayConfig = days.get(j);
                    // verifico se il giorno è quello corrispondente alla data passata
                    Calendar dateOfDay = Calendar.getInstance();
                    dateOfDay.setTime(dayConfig.getDate());

                    if (dateOfDay.get(Calendar.DAY_OF_MONTH) == dateToCompare.get(Calendar.DAY_OF_MONTH)) {
                        // è il giorno corrispondente, restituisco l'array di indici corretto
                        return new int[]{i, j};
                    }
                }
            }
        }
        return null;
    }

    /**
     * Procedura da eseguire alla fine di populateCalendar quando termina di popolare la lista degli
     * eventi per ciascuna giornata
     */
    private void updateCalendarWithEvents(EventType type) {
        ArrayList<CalendarMonthConfiguration> months = configuration.getMonths();
        for (CalendarMonthConfiguration month : months) {
            ArrayList<CalendarDayConfiguration> days = month.getDays();
            for (CalendarDayConfiguration day : days) {
                List<PostEvento> events = new ArrayList<PostEvento>();
                if (type == EventType.PUBLIC_EVENTS) {
                    events = day.getPublicEvents();
                } else if (type == EventType.PRIVATE_EVENTS || type == EventType.GOOGLE_CALENDAR_EVENTS) {
                    events = day.getPrivateEvents();
                }
                addEventsToCalendar(events, day, type);
            }
        }

        scrollToCurrentDay();

        // Nasconde il loader e visualizza la lista degli eventi del calendario
        list.setVisibility(View.VISIBLE);
        loader.setVisibility(View.GONE);
    }

    /**
     * Public events go to the public container; private and device calendar events share the
     * private container. The container is emptied first, so each call replaces its cards, and
     * after the device read the private container shows backend and device events together.
     */
    private void addEventsToCalendar(List<PostEvento> events, CalendarDayConfiguration day, EventType type) {
        View dayView = dayViewMap.get(day.getDate());
        if (dayView != null) {
            View root = dayView.findViewById(R.id.calendar_list_item_root);
            ViewGroup eventContainer;
            if (type == EventType.PUBLIC_EVENTS) {
                eventContainer = (ViewGroup) dayView.findViewById(R.id.calendar_list_item_public_events_container);
            } else {
                eventContainer = (ViewGroup) dayView.findViewById(R.id.calendar_list_item_private_events_container);
            }
            eventContainer.removeAllViews();

            // Bind della view utilizzando la lista restituita
            NetworkImageView icon = (NetworkImageView) dayView.findViewById(R.id.calendar_list_item_icon);

            for (PostEvento event : events) {
                if (event != null) {
                    // The highlight colour is applied here only when the day's list has at least
                    // one non-null event.
                    if (day.isHighlighted() && configuration.getHighlightedDayBgColor() != null) {
                        root.setBackgroundColor(Color.parseColor(configuration.getHighlightedDayBgColor()));
                    }

                    // Costruisce la card dell'evento per il giorno corrente
                    ViewGroup eventItem = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.calendar_event_item, null, false);
                    TextView title = (TextView) eventItem.findViewById(R.id.calendar_event_item_title);
                    TextView description = (TextView) eventItem.findViewById(R.id.calendar_event_item_description);

                    if (event.getTitle() != null && !event.getTitle().trim().isEmpty()) {
                        title.setText(Html.fromHtml(event.getTitle().trim()));
                    } else {
                        title.setVisibility(View.GONE);
                    }

                    if (event.getDescription() != null && !event.getDescription().trim().isEmpty()) {
                        description.setText(Html.fromHtml(event.getDescription().trim()));
                    } else {
                        description.setVisibility(View.GONE);
                    }
                    // A card is added, and its cover may set the icon, only when the title or
                    // description has text; an event with neither is not shown.
                    if (title.getText().length() > 0 || description.getText().length() > 0) {
                        if (event.getCover() != null && !event.getCover().getUrlForSmallPng().trim().isEmpty()) {
                            icon.setImageUrl(event.getCover().getUrlForSmallPng().trim(), OptimumApplication.getInstance().getOptimumProxy().getImageLoader());
                        }

                        // Inserisco l'elemento del calendario nella view
                        eventContainer.addView(eventItem);
                    }
                }
            }
        }
    }

    /**
     * Ignores null and repeated reports of the same header, so the background changes only when a
     * different month header reaches the top.
     */
    @Override
    public void onHeaderChanged(View header) {
        if (header != null && previousHeader != header) {
            CalendarMonthConfiguration newMonthConfig = headerViewMap.get(header);
            CalendarMonthConfiguration oldMonthConfig;

            // alla prima chiamata non c'è un header precedente
            if (previousHeader == null) {
                oldMonthConfig = newMonthConfig;
            } else {
                // Recupera il mese corrispondente alla view dell'header
                oldMonthConfig = headerViewMap.get(previousHeader);
            }

            // Memorizza l'header corrente
            previousHeader = header;

            // Imposta la nuova background image
            this.setNewBackground(oldMonthConfig, newMonthConfig);
        }
    }

    private void setNewBackground(CalendarMonthConfiguration oldMonthConfig, CalendarMonthConfiguration newMonthConfig) {
        // Animates image change
        String oldBgName = oldMonthConfig.getBackgroundImageName();
        String newBgName = newMonthConfig.getBackgroundImageName();
        Resources res = getResources();
        // getIdentifier returns 0 when no drawable has that name.
        int oldBgId = res.getIdentifier(oldBgName, "drawable", getActivity().getPackageName());
        int newBgId = res.getIdentifier(newBgName, "drawable", getActivity().getPackageName());

        // From API 16 the old background crossfades into the new one over 200 ms through a
        // two-layer TransitionDrawable; older versions swap the image at once.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            // Applies animation transichion
            Drawable[] layers = new Drawable[2];
            layers[0] = res.getDrawable(oldBgId);
            layers[1] = res.getDrawable(newBgId);

            TransitionDrawable transition = new TransitionDrawable(layers);
            bgContainer.setImageDrawable(transition);
            transition.startTransition(200);
        } else {
            bgContainer.setImageDrawable(res.getDrawable(newBgId));
        }
    }

    /**
     * Apre il fragment di dettaglio del giorno selezionato
     *
     * @param dayConfig    Configurazione del giorno di cui verranno mostrati gli eventi privati
     * @param monthConfig  Configurazione del mese corrispondente al giorno selezionato
     * @param configuration Configurazione del calendario
     */
    private void openDayDetailFragment(CalendarDayConfiguration dayConfig, CalendarMonthConfiguration monthConfig, CalendarConfiguration configuration) {
        // The detail replaces whatever is in fragment_container and is added to the back stack.
        // Going back recreates this fragment's view, which reuses rootView and redraws private
        // events in onViewCreated.
        CalendarDayDetailFragment fragment = CalendarDayDetailFragment.create(dayConfig, monthConfig, configuration);
        // Avvia il fragment di dettaglio
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left, R.anim.anim_slide_in_left, R.anim.anim_slide_out_right);
        ft.replace(R.id.fragment_container, fragment);
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Scrolla la lista fino ai giorni relativi alla data corrente
     */
    private void scrollToCurrentDay() {

        // Searches the configured days for today's year, month and day. The labelled break leaves
        // both loops at the first match, with currentMonthView still pointing to that month's
        // header. If today is not configured, currentDayView stays null and no scroll happens.
        View currentDayView = null;
        View currentMonthView = null;
        ArrayList<CalendarMonthConfiguration> months = configuration.getMonths();
        int counter = 0;
        first_loop:
        for (CalendarMonthConfiguration month : months) {
            currentMonthView = monthViewMap.get(month);
            ArrayList<CalendarDayConfiguration> days = month.getDays();
            for (CalendarDayConfiguration day : days) {
                Calendar dayConfigCal = Calendar.getInstance();
                dayConfigCal.setTime(day.getDate());
                Calendar currentDayCal = Calendar.getInstance();
                currentDayCal.setTime(new Date());
                if (currentDayCal.get(Calendar.YEAR) == dayConfigCal.get(Calendar.YEAR) &&
                        currentDayCal.get(Calendar.MONTH) == dayConfigCal.get(Calendar.MONTH) &&
                        currentDayCal.get(Calendar.DAY_OF_MONTH) == dayConfigCal.get(Calendar.DAY_OF_MONTH)) {
                    // è la data corrente, recuperare la view relativa
                    currentDayView = dayViewMap.get(day.getDate());
                    break first_loop;
                }
                // Counts day rows passed before today; it is only logged, once after each month
                // that does not contain today.
                counter++;
            }
            Log.println(Log.ASSERT, this.getClass().getSimpleName(), "Giorni trascorsi: " + counter);
        }

        final View finalCurrentDayView = currentDayView;
        final View finalCurrentMonthView = currentMonthView;
        final CalendarFragment fragment = this;
        // Posted to run later on the UI thread, after the rows just added have had a chance to be
        // laid out. The target puts today's row just below the pinned header: a row top of 1200 px
        // with an 80 px header scrolls to 1120.
        stickyScrollView.post(new Runnable() {
            @Override
            public void run() {
                if (finalCurrentDayView != null && finalCurrentMonthView != null) {
                    fragment.stickyScrollView.scrollTo(0, finalCurrentDayView.getTop() - finalCurrentMonthView.getHeight());
                }
            }
        });
    }

    /**
     * Reads Calendar events from the phone calendar
     */
    private void readGoogleCalendarEvents() {
        // verifica i permessi
        String[] permissionsToCheck = new String[]{Manifest.permission.READ_CALENDAR};
        ArrayList<String> missingPermissions = new ArrayList<>();
        for (String permission : permissionsToCheck) {
            if (ActivityCompat.checkSelfPermission(this.getActivity(), permission) != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(permission);
            }
        }
        if (missingPermissions.size() > 0) {
            // do ask for permission
            this.readCalendarEventsRequestCode = OptimumApplication.getInstance().getUniqueId();
            this.requestPermissions(missingPermissions.toArray(new String[missingPermissions.size()]), this.readCalendarEventsRequestCode);
        } else {
            // Do recover events and add them to the configuration
            Cursor cursor = this.getActivity().getContentResolver().query(Uri.parse("content://com.android.calendar/events"), new String[]{
                    "calendar_id", "title", "description", "dtstart", "dtend", "eventLocation"}, null, null, null);
            if (cursor != null) {
                try {
                    // Moves to the first row, then reads getCount rows, stepping with moveToNext
                    // at the end of each pass.
                    cursor.moveToFirst();
                    String eventName;
                    String eventDescription;
                    String fromDate;
                    String toDate;
                    Date fromDateObj;
                    Date toDateObj;
                    JSONArray calendarEventsJson = new JSONArray();
                    for (int i = 0; i < cursor.getCount(); i++) {
                        eventName = cursor.getString(cursor.getColumnIndex("title"));
                        eventDescription = cursor.getString(cursor.getColumnIndex("description"));
                        fromDate = cursor.getString(cursor.getColumnIndex("dtstart"));
                        toDate = cursor.getString(cursor.getColumnIndex("dtend"));
                        // dtstart and dtend hold epoch milliseconds as text. A missing dtend uses the start.
                        fromDateObj = this.getDate(Long.parseLong(fromDate));
                        toDateObj = toDate != null ? this.getDate(Long.parseLong(toDate)) : fromDateObj;
                        calendarEventsJson.put(this.buildOptimumEventFromCalendarEvent(eventName, eventDescription, fromDateObj, toDateObj));
                        cursor.moveToNext();
                    }
                    // All device events are added in one batch as the calendar type, which appends
                    // them to the private lists and redraws the private containers.
                    this.addEvents(Post.createList(calendarEventsJson, PostEvento.class), EventType.GOOGLE_CALENDAR_EVENTS);
                } finally {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Wraps epoch milliseconds in a Date through a default-time-zone Calendar.
     */
    private Date getDate(long milliSeconds) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(milliSeconds);
        return calendar.getTime();
    }

    /**
     * Builds a JSON object with the same keys as the server events, so that Post.createList parses
     * it as a PostEvento. The same title and description fill every language key, and putOpt
     * leaves a key out when its value is null. The title is prefixed with the 24-hour start time,
     * so 9:05 gives "09:05 - " followed by the name. On JSONException it returns null.
     */
    private JSONObject buildOptimumEventFromCalendarEvent(String eventName, String eventDescription, Date fromDate, Date toDate) {
        JSONObject optimumEvent = new JSONObject();
        try {
            optimumEvent.putOpt("da_data", Post.DateFormatter.format(fromDate));
            optimumEvent.putOpt("a_data", Post.DateFormatter.format(toDate));
            Calendar fromDateCalendar = Calendar.getInstance();
            fromDateCalendar.setTime(fromDate);
            String title = String.format(Locale.getDefault(), "%02d:%02d - %s", fromDateCalendar.get(Calendar.HOUR_OF_DAY), fromDateCalendar.get(Calendar.MINUTE), eventName);
            optimumEvent.putOpt("descrizione", eventDescription);
            optimumEvent.putOpt("descrizione_de", eventDescription);
            optimumEvent.putOpt("descrizione_en", eventDescription);
            optimumEvent.putOpt("descrizione_es", eventDescription);
            optimumEvent.putOpt("descrizione_fr", eventDescription);
            optimumEvent.putOpt("descrizione_it", eventDescription);
            optimumEvent.putOpt("descrizione_pt", eventDescription);
            optimumEvent.putOpt("descrizione_ru", eventDescription);
            optimumEvent.putOpt("in_evidenza", "0");
            optimumEvent.putOpt("tipologia", "event");
            // Category is the enum name, which never equals the holiday category, so device events
            // do not highlight days.
            optimumEvent.putOpt("categoria", EventType.GOOGLE_CALENDAR_EVENTS.toString());
            optimumEvent.putOpt("titolo", title);
            optimumEvent.putOpt("titolo_de", title);
            optimumEvent.putOpt("titolo_en", title);
            optimumEvent.putOpt("titolo_es", title);
            optimumEvent.putOpt("titolo_fr", title);
            optimumEvent.putOpt("titolo_it", title);
            optimumEvent.putOpt("titolo_pt", title);
            optimumEvent.putOpt("titolo_ru", title);
        } catch (JSONException e) {
            e.printStackTrace();
            optimumEvent = null;
        }
        return optimumEvent;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // An empty grantResults, as when the request is cancelled, counts as denied; otherwise any
        // result that is not granted clears the flag.
        if (requestCode == this.readCalendarEventsRequestCode) {
            boolean allPermissionsGranted = grantResults.length > 0;
            for (int i = 0; i < permissions.length; i++) {
                int grantResult = grantResults[i];
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    allPermissionsGranted = false;
                }
            }
            if (allPermissionsGranted) {
                // leggo gli eventi dal calendario
                this.readGoogleCalendarEvents();
            } else {
                // Toast did not allow reading google calendar
                OptimumApplication.getInstance().showToast(R.string.all_permission_required);
            }
        }
    }

    /**
     * Chooses which day list a batch of events fills and which container is redrawn; device
     * calendar events share the private list and container.
     */
    public enum EventType {
        PUBLIC_EVENTS,
        PRIVATE_EVENTS,
        GOOGLE_CALENDAR_EVENTS
    }
}
