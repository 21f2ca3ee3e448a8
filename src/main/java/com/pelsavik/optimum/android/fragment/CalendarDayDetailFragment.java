/*
 * Shows one calendar day. The activity title gets the date, a month-specific background is loaded,
 * both section headers are coloured from the calendar configuration, and the day's public and
 * private events are inflated into two containers. The three configurations come only through
 * create() into plain fields, and onViewCreated reads them through addEvents. Tapping the floating
 * button, or a private event that is not a Google calendar event, replaces this fragment with
 * CalendarPrivateEventDetailFragment on the back stack and passes it the same day, month and
 * calendar objects. Edits made there to the day's private event list therefore show here when the
 * back stack returns and this view is built again.
 */
package com.pelsavik.optimum.android.fragment;

import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelsavik.android.Utils;
import com.pelsavik.optimum.android.R;
import com.pelsavik.optimum.android.helper.calendar.CalendarConfiguration;
import com.pelsavik.optimum.android.helper.calendar.CalendarDayConfiguration;
import com.pelsavik.optimum.android.helper.calendar.CalendarMonthConfiguration;
import com.pelsavik.optimum.android.helper.posts.PostEvento;

import java.text.SimpleDateFormat;
import java.util.List;

public class CalendarDayDetailFragment extends Fragment
{
  private CalendarDayConfiguration dayConfig;
  private CalendarMonthConfiguration monthConfig;
  private CalendarConfiguration config;

  private ImageView bgContainer;
  private TextView publicEventsHeader;
  private TextView privateEventsHeader;
  private ViewGroup publicEventsContainer;
  private ViewGroup privateEventsContainer;
  private FloatingActionButton fab;

  /**
   * The configurations are held in fields rather than an arguments Bundle. A fragment the system
   * rebuilds through its empty constructor therefore has them null, and addEvents then shows
   * nothing.
   */
  public static CalendarDayDetailFragment create
          (
                  CalendarDayConfiguration dayConfiguration,
                  CalendarMonthConfiguration monthConfiguration,
                  CalendarConfiguration config
          )
  {
    CalendarDayDetailFragment fragment = new CalendarDayDetailFragment();
    fragment.setDayConfiguration(dayConfiguration);
    fragment.setMonthConfiguration(monthConfiguration);
    fragment.setCalendarConfiguration(config);
    return fragment;
  }

  private void setDayConfiguration(CalendarDayConfiguration dayConfiguration)
  {
    this.dayConfig = dayConfiguration;
  }

  private void setMonthConfiguration(CalendarMonthConfiguration monthConfiguration)
  {
    this.monthConfig = monthConfiguration;
  }

  private void setCalendarConfiguration(CalendarConfiguration config)
  {
    this.config = config;
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
  {
    View view = inflater.inflate(R.layout.calendar_day_detail_fragment, container, false);

    this.bgContainer = (ImageView)view.findViewById(R.id.calendar_day_detail_background_container);
    this.publicEventsHeader = (TextView)view.findViewById(R.id.calendar_day_detail_public_events_header);
    this.privateEventsHeader = (TextView)view.findViewById(R.id.calendar_day_detail_private_events_header);
    this.publicEventsContainer = (ViewGroup)view.findViewById(R.id.calendar_day_detail_public_events_container);
    this.privateEventsContainer = (ViewGroup)view.findViewById(R.id.calendar_day_detail_private_events_container);
    this.fab = (FloatingActionButton)view.findViewById(R.id.calendar_day_detail_fab);
    final CalendarDayDetailFragment fragment = this;
    this.fab.setOnClickListener
    (
      new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          // A null view and a null event mean a new event. The detail screen gets a null title and
          // description, so it leaves its inputs empty and keeps the delete button hidden.
          fragment.openPrivateEventDetail(null, null);
        }       
      }
    );

    return view;
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);

    // This runs on every view creation, including the one after returning from the detail screen,
    // so the lists are always rebuilt from the current day configuration.
    addEvents();
  }

  private void addEvents()
  {
    // All three configurations are needed. If any is missing, the screen keeps its layout defaults
    // and no title is set.
    if(this.dayConfig != null && this.monthConfig != null && this.config != null)
    {
      // Formats in the default locale as abbreviated weekday, two-digit day, abbreviated month and
      // four-digit year.
      getActivity().setTitle(new SimpleDateFormat("EEE dd MMM yyyy").format(this.dayConfig.getDate()));

      setBackground();
      applyHeaderStyle();
      addEventsInContainer(this.dayConfig.getPublicEvents(), this.publicEventsContainer, CalendarFragment.EventType.PUBLIC_EVENTS);
      addEventsInContainer(this.dayConfig.getPrivateEvents(), this.privateEventsContainer, CalendarFragment.EventType.PRIVATE_EVENTS);
    }
  }

  private void setBackground()
  {
    // The month names its background by resource name. getIdentifier looks that name up among this
    // package's drawables and returns 0 when no drawable has it.
    String bgName = this.monthConfig.getBackgroundImageName();

    final Resources res = getResources();
    final int bgId = res.getIdentifier(bgName, "drawable", getActivity().getPackageName());

    this.bgContainer.setImageDrawable(res.getDrawable(bgId));
  }

  private void applyHeaderStyle()
  {
    // Color.parseColor accepts forms such as "#RRGGBB", "#AARRGGBB" or a colour name, and throws
    // IllegalArgumentException for anything else.
    // A colour missing from the payload is null, and the layout's colour stays.
    if (this.config.getHeaderColor() != null)
    {
      this.publicEventsHeader.setBackgroundColor(Color.parseColor(this.config.getHeaderColor()));
      this.privateEventsHeader.setBackgroundColor(Color.parseColor(this.config.getHeaderColor()));
    }
    if (this.config.getHeaderTextColor() != null)
    {
      this.publicEventsHeader.setTextColor(Color.parseColor(this.config.getHeaderTextColor()));
      this.privateEventsHeader.setTextColor(Color.parseColor(this.config.getHeaderTextColor()));
    }
  }

  private void addEventsInContainer(List<PostEvento> events, ViewGroup container, final CalendarFragment.EventType type)
  {
    // An empty list gets one placeholder item, with the title hidden and the no-task-planned text
    // as description. A list holding only nulls gets neither a placeholder nor any items.
    if(events.size() == 0)
    {

      final ViewGroup eventItem = (ViewGroup)getActivity().getLayoutInflater().inflate(R.layout.calendar_event_item, null, false);


      final ViewGroup titleAndDescriptionContainer = (ViewGroup)eventItem.findViewById(R.id.calendar_event_item_title_and_description_container);
      // Adds 10 dp of top padding above the title and description, converted to pixels for the
      // device.
      titleAndDescriptionContainer.setPadding
              (
                      0,
                      Utils.convertDpToPixel(10, getActivity()),
                      0,
                      0
              );

      final TextView title = (TextView)eventItem.findViewById(R.id.calendar_event_item_title);
      final TextView description = (TextView)eventItem.findViewById(R.id.calendar_event_item_description);

      title.setVisibility(View.GONE);
      description.setText(getString(R.string.no_task_planned));

      container.addView(eventItem);
    }

    for(final PostEvento event : events)
    {
      // Null entries are skipped without adding anything.
      if(event != null)
      {
        final ViewGroup eventItem = (ViewGroup)getActivity().getLayoutInflater().inflate(R.layout.calendar_event_item, null, false);


        final ViewGroup titleAndDescriptionContainer = (ViewGroup)eventItem.findViewById(R.id.calendar_event_item_title_and_description_container);
        titleAndDescriptionContainer.setPadding
        (
                0,
                Utils.convertDpToPixel(10, getActivity()),
                0,
                0
        );

        final TextView title = (TextView)eventItem.findViewById(R.id.calendar_event_item_title);
        final TextView description = (TextView)eventItem.findViewById(R.id.calendar_event_item_description);
        final View divider = eventItem.findViewById(R.id.calendar_event_item_divider);
        final View arrow = eventItem.findViewById(R.id.calendar_event_item_arrow);

        // Text is trimmed and rendered as HTML. A null or blank field is hidden and its view keeps
        // empty text, which the check before addView relies on.
        if(event.getTitle() == null || event.getTitle().trim().isEmpty())
        {
          title.setVisibility(View.GONE);
        }
        else
        {
          title.setText(Html.fromHtml(event.getTitle().trim()));
        }

        if(event.getDescription() == null || event.getDescription().trim().isEmpty())
        {
          description.setVisibility(View.GONE);
        }
        else
        {
          description.setText(Html.fromHtml(event.getDescription().trim()));
        }

        // Only private events get a divider. Of those, only events whose category differs from the
        // GOOGLE_CALENDAR_EVENTS name get the arrow and open the editor, so Google calendar events
        // are shown but cannot be opened.
        if(type == CalendarFragment.EventType.PRIVATE_EVENTS)
        {
          divider.setVisibility(View.VISIBLE);

          if(!event.getCategoria().equals(CalendarFragment.EventType.GOOGLE_CALENDAR_EVENTS.toString()))
          {
            arrow.setVisibility(View.VISIBLE);

            final CalendarDayDetailFragment fragment = this;
            eventItem.setOnClickListener
            (
                new View.OnClickListener()
                {
                  @Override
                  public void onClick(View v)
                  {
                    fragment.openPrivateEventDetail(eventItem, event);
                  }
                }
            );
          }
        }

        // An item whose title and description both ended up empty is not added. For example, a
        // null title with a description of only spaces leaves both views empty, so the event is
        // dropped.
        if(title.getText().length() > 0 || description.getText().length() > 0)
        {
          container.addView(eventItem);
        }
      }
    }
  }

  /**
   * Builds the editor for one private event and swaps it in. With a view, it takes the texts as
   * displayed, that is after trimming and HTML conversion, and uses "" for an empty one. With no
   * view, both texts stay null.
   */
  private void openPrivateEventDetail(View eventItem, PostEvento event)
  {
    String title = null;
    String description = null;

    if(eventItem != null)
    {
      final TextView titleView = (TextView)eventItem.findViewById(R.id.calendar_event_item_title);
      final TextView descriptionView = (TextView)eventItem.findViewById(R.id.calendar_event_item_description);

      if (titleView.getText() == null || titleView.getText().toString().isEmpty())
      {
        title = "";
      }
      else
      {
        title = titleView.getText().toString();
      }

      if (descriptionView.getText() == null || descriptionView.getText().toString().isEmpty())
      {
        description = "";
      }
      else
      {
        description = descriptionView.getText().toString();
      }
    }

    // The same configuration objects are passed on, so the editor adds to or removes from the very
    // list of private events that addEvents reads here.
    final CalendarPrivateEventDetailFragment fragment = CalendarPrivateEventDetailFragment.create
    (
            title,
            description,
            this.dayConfig,
            this.monthConfig,
            this.config,
            event
    );

    final FragmentTransaction ft = getFragmentManager().beginTransaction();
    // Sets the enter, exit, pop-enter and pop-exit animations: going forward slides in from the
    // right, and going back slides in from the left.
    ft.setCustomAnimations
    (
            R.anim.anim_slide_in_right, R.anim.anim_slide_out_left,
            R.anim.anim_slide_in_left,   R.anim.anim_slide_out_right
    );
    ft.replace(R.id.fragment_container, fragment);
    // Putting the transaction on the back stack is what lets the editor return here with
    // popBackStack once it saves or deletes.
    ft.addToBackStack(null);
    ft.commit();
  }
}
