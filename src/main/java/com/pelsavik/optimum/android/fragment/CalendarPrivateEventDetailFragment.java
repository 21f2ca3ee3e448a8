/*
 * Edits one private calendar event through a form with a title, a description and a day-before
 * reminder checkbox. The done button creates or updates the event on the server, and a delete
 * button appears only when the form was prefilled. create() stores the texts, the configurations
 * and the event in fields, and onViewCreated then fills the background, checkbox and inputs from
 * them. Server calls go through DjangoProxy; their callbacks update the day's shared private event
 * list and the reminder alarm, hide the loader and pop the back stack to the screen that opened
 * this one. Reminder flags are kept in the "notification_prefs" preferences, keyed by event id.
 */
package com.pelsavik.optimum.android.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelsavik.optimum.android.OptimumApplication;
import com.pelsavik.optimum.android.R;
import com.pelsavik.optimum.android.communication.DjangoProxy;
import com.pelsavik.optimum.android.communication.OptimumProxy;
import com.pelsavik.optimum.android.helper.calendar.CalendarConfiguration;
import com.pelsavik.optimum.android.helper.calendar.CalendarDayConfiguration;
import com.pelsavik.optimum.android.helper.calendar.CalendarMonthConfiguration;
import com.pelsavik.optimum.android.helper.posts.Post;
import com.pelsavik.optimum.android.helper.posts.PostEvento;
import com.pelsavik.optimum.android.helper.subscriber.Subscriber;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class CalendarPrivateEventDetailFragment extends Fragment
{
  private String title;
  private String description;
  private CalendarDayConfiguration dayConfig;
  private CalendarMonthConfiguration monthConfig;
  private CalendarConfiguration config;
  /**
   * Null while a new event is being written. Otherwise it is the object from the day's private
   * list, which saving updates in place and deleting matches by reference.
   */
  private PostEvento event;

  private ImageView bgContainer;
  private EditText titleInput;
  private EditText descriptionInput;
  private ViewGroup checkBoxContainer;
  private CheckBox checkBox;
  private TextView doneButton;
  private TextView deleteButton;
  private View loader;

  /**
   * Each fragment has its own proxy, and the save callback also uses it to turn the server's reply
   * into an event object.
   */
  private DjangoProxy djangoProxy = new DjangoProxy();

  public static CalendarPrivateEventDetailFragment create
          (
                  String title,
                  String description,
                  CalendarDayConfiguration dayConfiguration,
                  CalendarMonthConfiguration monthConfiguration,
                  CalendarConfiguration config,
                  PostEvento event
          )
  {
    CalendarPrivateEventDetailFragment fragment = new CalendarPrivateEventDetailFragment();
    fragment.setTitle(title);
    fragment.setDescription(description);
    fragment.setDayConfiguration(dayConfiguration);
    fragment.setMonthConfiguration(monthConfiguration);
    fragment.setCalendarConfiguration(config);
    fragment.setEvent(event);
    return fragment;
  }

  private void setTitle(String title)
  {
    this.title = title;
  }

  private void setDescription(String description)
  {
    this.description = description;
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

  private void setEvent(PostEvento event)
  {
    this.event = event;
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
  {
    View view = inflater.inflate(R.layout.calendar_private_event_detail_fragment, container, false);

    this.bgContainer = (ImageView)view.findViewById(R.id.calendar_private_event_detail_background_container);
    this.titleInput = (EditText)view.findViewById(R.id.calendar_private_event_detail_title);
    this.descriptionInput = (EditText)view.findViewById(R.id.calendar_private_event_detail_description);
    this.checkBoxContainer = (ViewGroup)view.findViewById(R.id.calendar_private_event_detail_checkbox_container);
    final CalendarPrivateEventDetailFragment fragment = this;
    // The whole row toggles the box. fragment.checkBox is read at click time, so assigning it just
    // after this listener is enough.
    this.checkBoxContainer.setOnClickListener
    (
            new View.OnClickListener()
            {
              @Override
              public void onClick(View v)
              {
                fragment.checkBox.performClick();
              }
            }
    );
    this.checkBox = (CheckBox)view.findViewById(R.id.calendar_private_event_detail_checkbox);
    this.doneButton = (TextView)view.findViewById(R.id.calendar_private_event_detail_done);
    this.doneButton.setOnClickListener
    (
            new View.OnClickListener()
            {
              @Override
              public void onClick(View v)
              {
                // The loader is hidden again either by the empty-title branch of saveOrUpdateEvent
                // or by the request callback through hideLoaderAndGoBack.
                fragment.loader.setVisibility(View.VISIBLE);
                fragment.saveOrUpdateEvent();
              }
            }
    );
    this.deleteButton = (TextView)view.findViewById(R.id.calendar_private_event_detail_delete);
    this.loader = view.findViewById(R.id.calendar_private_event_detail_loader);

    return view;
  }

  private void saveOrUpdateEvent()
  {
    // Both inputs are trimmed, so a title of only spaces counts as empty and just shows the
    // required-fields dialog.
    final String eventTitle = this.titleInput.getText().toString().trim();
    String eventDescr = this.descriptionInput.getText().toString().trim();

    if(eventTitle.isEmpty())
    {
      OptimumApplication.getInstance().shoModal(getActivity(), null, getString(R.string.fill_required_fields), null);
      this.loader.setVisibility(View.GONE);
    }
    else
    {
      // A blank description is sent as a single space instead of an empty string.
      if(eventDescr.isEmpty())
      {
        eventDescr = " ";
      }

      // An existing event gets its new texts locally before the request, and its id selects an
      // update; -1 marks a new event.
      if(this.event != null)
      {
        this.event.setTitle(eventTitle);
        this.event.setDescription(eventDescr);

        postEventToDjango(eventTitle, eventDescr, this.event.getId());
      }
      else
      {
        postEventToDjango(eventTitle, eventDescr, -1);
      }

    }
  }

  private void postEventToDjango(String eventTitle, final String eventDescr, final int id)
  {
    final JSONObject postParams = new JSONObject();

    try
    {
      postParams.putOpt("title", eventTitle);
      postParams.putOpt("description", eventDescr);

      // Request method codes go to the proxy as plain numbers: 1 when creating here, 7 when an id
      // is given, and 3 in removeEventFromDjango.
      int method = 1;
      String url = null;
      // For an id of 42, the URL becomes the private events URL followed by "42/". A new event
      // posts to the plain URL and also sends its day, formatted by Post.DateFormatter, and the
      // current subscriber's id.
      if(id > 0)
      {
        url = String.format
        (
                "%1$s%2$s/",
                config.getPrivateEventsUrl(),
                String.valueOf(id)
        );
        method = 7;
      }
      else
      {
        postParams.putOpt("date",  Post.DateFormatter.format(this.dayConfig.getDate()));
        postParams.putOpt("id_subscriber", Subscriber.getInstance().getSubscriberId());
        url = this.config.getPrivateEventsUrl();
      }

      final CalendarPrivateEventDetailFragment fragment = this;
      this.djangoProxy.startJsonObjectRequest
              (
                      getActivity(),
                      url,
                      new OptimumProxy.JsonResultCallback()
                      {
                        @Override
                        public void call(JSONObject djangoEvent)
                        {
                          PostEvento event = null;

                          // A new event exists locally only once the server answers. The reply is
                          // converted, and the resulting event is added to the day's private list,
                          // which the day screen shows when it comes back.
                          if(id < 0)
                          {
                            JSONObject optimumEvent = fragment.djangoProxy.buildOptimumEventFromDjangoEvent(djangoEvent);
                            event = (PostEvento) Post.create(optimumEvent);
                            fragment.dayConfig.getPrivateEvents().add(event);
                          }
                          else
                          {
                            event = fragment.event;
                          }

                          // Cancelling first clears any earlier alarm and its stored flag, so a
                          // checked box never leaves two alarms for one event. An unchecked box
                          // just clears them.
                          if(fragment.checkBox.isChecked())
                          {
                            fragment.cancelNotificationAlarm(event);
                            fragment.setNotificationAlarm(event);
                          }
                          else
                          {
                            fragment.cancelNotificationAlarm(event);
                          }

                          fragment.hideLoaderAndGoBack();
                        }
                      },
                      method,
                      postParams
              );
    }
    catch (JSONException e)
    {
      e.printStackTrace();
    }
  }

  /**
   * The reminder is due at noon of the day before the event, in the default time zone. Both that
   * time and today are set to noon, so the test compares whole days. For an event tomorrow, the
   * reminder is due today and an alarm is set even late in the day; for an event today or earlier,
   * none is set. The flag is set and saved either way, with intent id -1 when no alarm was made.
   */
  private void setNotificationAlarm(PostEvento event)
  {
    Calendar notificationTime = Calendar.getInstance();
    notificationTime.setTime(this.dayConfig.getDate());
    notificationTime.setTimeZone(TimeZone.getDefault());
    notificationTime.add(Calendar.DAY_OF_MONTH, -1);
    notificationTime.set(Calendar.HOUR_OF_DAY, 12);
    notificationTime.set(Calendar.MINUTE, 0);
    notificationTime.set(Calendar.SECOND, 0);
    notificationTime.set(Calendar.MILLISECOND, 0);

    Calendar currentTime = Calendar.getInstance();
    currentTime.setTime(new Date());
    currentTime.set(Calendar.HOUR_OF_DAY, 12);
    currentTime.set(Calendar.MINUTE, 0);
    currentTime.set(Calendar.SECOND, 0);
    currentTime.set(Calendar.MILLISECOND, 0);

    int intentId = -1;
    if(notificationTime.after(currentTime) || notificationTime.equals(currentTime))
    {
      // The message template receives the event title and the event date as dd/MM/yy in the
      // resources' locale. The returned intent id is what cancelNotificationAlarm later passes to
      // removeAlarm.
      intentId = OptimumApplication.getInstance().setAlarm
      (
              notificationTime,
              String.format
              (
                      getResources().getString(R.string.private_event_notification_message),
                      event.getTitle(),
                      new SimpleDateFormat("dd/MM/yy", getResources().getConfiguration().locale).format(this.dayConfig.getDate())
              ),
              event
      );
    }

    event.setToBeNotifiedTheDayBefore(true);
    event.setNotificationIntentId(intentId);
    this.saveNotificationValueInPreferences(event);
  }

  private boolean saveNotificationValueInPreferences(PostEvento event)
  {
    // The key is the event id as text and the value is the reminder flag. commit writes
    // synchronously and returns whether it succeeded, which callers here ignore.
    SharedPreferences preferences = getActivity().getSharedPreferences("notification_prefs", Context.MODE_PRIVATE);
    SharedPreferences.Editor prefEditor = preferences.edit();
    prefEditor.putBoolean(String.valueOf(event.getId()), event.hasToBeNotifiedTheDayBefore());
    return prefEditor.commit();
  }

  private void cancelNotificationAlarm(PostEvento event)
  {
    if(event != null)
    {
      // Only a positive intent id stands for a set alarm. The id and flag are reset and the stored
      // flag is removed even when there was no alarm.
      if (event.getNotificationIntentId() > 0)
      {
        OptimumApplication.getInstance().removeAlarm(event.getNotificationIntentId());
      }
      event.setNotificationIntentId(-1);
      event.setToBeNotifiedTheDayBefore(false);

      this.removeNotificationValueFromPreferences(event);
    }
  }

  private boolean removeNotificationValueFromPreferences(PostEvento event)
  {
    SharedPreferences preferences = getActivity().getSharedPreferences("notification_prefs", Context.MODE_PRIVATE);
    return preferences.edit().remove(String.valueOf(event.getId())).commit();
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);

    // Runs after onCreateView, so the views exist. The background comes from the month
    // configuration, as on the day screen.
    setBackground();
    checkFlagIfNeeded();
    fillFieldsIfNeeded();
  }

  private void setBackground()
  {
    String bgName = this.monthConfig.getBackgroundImageName();

    final Resources res = getResources();
    final int bgId = res.getIdentifier(bgName, "drawable", getActivity().getPackageName());

    this.bgContainer.setImageDrawable(res.getDrawable(bgId));
  }

  private void checkFlagIfNeeded()
  {
    if(this.event != null)
    {
      // The box starts unchecked and is turned on only here, from the event's flag.
      if (this.event.hasToBeNotifiedTheDayBefore())
      {
        this.checkBox.setChecked(true);
      }
    }
  }

  private void fillFieldsIfNeeded()
  {
    // Both texts must be non-null and at least one must be non-empty. The day screen's floating
    // button passes nulls, so a new event starts blank with no delete button. An item from the day
    // list always has a non-empty title or description, so it is prefilled.
    if(this.title != null && this.description != null && (!this.title.isEmpty() || !this.description.isEmpty()))
    {
      this.titleInput.setText(this.title);
      this.descriptionInput.setText(this.description);

      enableDeleteButton();
    }
  }

  private void enableDeleteButton()
  {
    final CalendarPrivateEventDetailFragment fragment = this;
    this.deleteButton.setOnClickListener
    (
      new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          fragment.loader.setVisibility(View.VISIBLE);

          final ArrayList<PostEvento> privateEvents = fragment.dayConfig.getPrivateEvents();
          final ArrayList<PostEvento> eventToRemove = new ArrayList<>();
          // The event is found by reference, and removal waits until after the loop with
          // removeAll, since removing from the list during the for-each would throw
          // ConcurrentModificationException.
          for(PostEvento event : privateEvents)
          {
            if(event == fragment.event)
            {
              eventToRemove.add(event);

              // The alarm and stored flag are cleared before the server delete is sent. The list
              // entry is removed right after the loop, without waiting for the reply.
              fragment.cancelNotificationAlarm(event);
              fragment.removeEventFromDjango();

              break;
            }
          }
          privateEvents.removeAll(eventToRemove);
        }
      }
    );

    this.deleteButton.setVisibility(View.VISIBLE);
  }

  private void removeEventFromDjango()
  {
    // Only an event with a positive id is deleted on the server. The request has no body, and its
    // callback returns to the previous screen.
    if(this.event != null && this.event.getId() > 0)
    {
      final String url = String.format
      (
              "%1$s%2$s/",
              this.config.getPrivateEventsUrl(),
              String.valueOf(event.getId())
      );

      final CalendarPrivateEventDetailFragment fragment = this;
      this.djangoProxy.startJsonObjectRequest
      (
          getActivity(),
          url,
          new OptimumProxy.JsonResultCallback()
          {
            @Override
            public void call(JSONObject result)
            {
              fragment.hideLoaderAndGoBack();
            }
          },
          3,
          null
      );
    }
  }

  private void hideLoaderAndGoBack()
  {
    this.loader.setVisibility(View.GONE);

    hideKeyboard();

    // Pops the transaction added by the day screen, which then rebuilds its view from the same day
    // configuration.
    getFragmentManager().popBackStack();
  }

  private void hideKeyboard()
  {
    // Hiding the keyboard needs the window token of the view that has focus; with no focused view,
    // nothing is done.
    View view = getActivity().getCurrentFocus();
    if(view != null)
    {
      InputMethodManager inputManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
      inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }
  }

}
