/*
 * Drives the account screens through taps under Robolectric, against the backend server that the
 * base class starts, and checks both what the screens show and what the server's state then holds.
 * Each step opens the next screen with openNext and waits on the main looper, where replies are
 * delivered, through waitUntil or through waitWhileTimePasses, which also moves the looper's
 * clock. Every read or change of server.state() here holds that state's lock. Tests that change
 * subscriber 101's photo put back its seeded image in a finally block, so later tests find the
 * record as seeded.
 */
package com.fennera.app;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelsavik.optimum.android.OptimumApplication;
import com.pelsavik.optimum.android.R;
import com.pelsavik.optimum.android.activity.EditProfileActivity;
import com.pelsavik.optimum.android.activity.ForgotPasswordActivity;
import com.pelsavik.optimum.android.activity.HomeActivity;
import com.pelsavik.optimum.android.activity.LoginActivity;
import com.pelsavik.optimum.android.activity.SettingsActivity;
import com.pelsavik.optimum.android.activity.SignupActivity;
import com.pelsavik.optimum.android.helper.subscriber.Subscriber;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.function.Supplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppTestCase {

    @Test
    public void logInFromSettingsShowsTheName() {
        SettingsActivity settings = openSettings();
        // While nobody is logged in, the profile name row reads "Login" instead of a name.
        assertEquals("Login", profileName(settings));

        LoginActivity login = openLoginFrom(settings);
        // The email has capitals and a trailing space, and the test still expects the login to
        // succeed, so neither may block the match.
        submitLogin(login, "Anna@Fennera.test ", "anna2026");
        // A plain waitUntil would hang here: the login answers only once its profile image is in,
        // and that needs looper time to pass.
        waitWhileTimePasses("the login screen to close", finished(login));

        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // Settings answers the login result by starting itself again, so the screen to check is
        // the newly opened one, not the old reference.
        settings = returnResultAndReopen(settings, login, SettingsActivity.class);
        assertEquals("Anna Rossi", profileName(settings));
        // A customer sees My orders and no admin console; the merchant test checks the reverse.
        assertEquals(View.VISIBLE, settings.findViewById(R.id.settings_my_orders).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.settings_access_admin_console).getVisibility());
    }

    @Test
    public void wrongPasswordShowsAnErrorAndLogsNobodyIn() {
        LoginActivity login = openLoginFrom(openSettings());

        submitLogin(login, "anna@fennera.test", "wrong");
        // The text is looked for among the visible TextViews of the whole window, wherever the
        // error is shown.
        waitForText(login, app().getString(R.string.login_error));

        // A refused login leaves the login screen open and nobody logged.
        assertFalse(login.isFinishing());
        assertFalse(Subscriber.getInstance().isLogged());
    }

    @Test
    public void merchantSeesTheAdminConsoleInsteadOfOrders() {
        SettingsActivity settings = openSettingsLoggedIn("marco@fennera.test", "marco2026");

        assertEquals("Marco Bianchi", profileName(settings));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.settings_access_admin_console).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.settings_my_orders).getVisibility());
    }

    @Test
    public void signUpWithTheServersFormLogsIn() {
        LoginActivity login = openLoginFrom(openSettings());
        SignupActivity signup = openSignupFrom(login);

        // Fields follow the server's form order: indexes 0 to 3 are name, surname, email and
        // password, and index 7 is the privacy checkbox (see fillForm).
        fillForm(signup, "Luca", "Verdi", "Luca@Fennera.test", "luca2026", true);
        // Field 6 is the multiselect; rows 1 and 2 of its dialog are ticked.
        multiSelect(signup, 6, 1, 2);
        signup.findViewById(R.id.signup_button).performClick();
        waitWhileTimePasses("the signup screen to close", finished(signup));

        assertEquals(Activity.RESULT_OK, shadowOf(signup).getResultCode());
        // The email was typed with capitals, yet the subscriber holds it lower-cased.
        assertEquals("luca@fennera.test", Subscriber.getInstance().getEmail());
        // Handing the signup result back makes login finish with RESULT_OK as well, so the whole
        // chain closes.
        returnResult(login, signup);
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        synchronized (server.state()) {
            JsonObject stored = server.state().subscribers.get(Subscriber.getInstance().getId());
            assertEquals("luca2026", stored.get("password").getAsString());
            JsonObject info = stored.getAsJsonObject("info");
            // The ticked choices reach the server as one JSON array string of their values, in row
            // order, and the ticked privacy box as "1".
            assertEquals("[\"eventi\",\"offerte\"]", info.get("registrazione_categorie_news").getAsString());
            assertEquals("1", info.get("privacy").getAsString());
        }
    }

    @Test
    public void signUpWithARequiredFieldEmptyIsRefusedBeforeSending() {
        SignupActivity signup = openSignupFrom(openLoginFrom(openSettings()));
        // Counted before the click, so an equal count afterwards proves that no subscriber was
        // created.
        int subscribers = subscriberCount();

        // privacy false leaves the required checkbox unticked.
        fillForm(signup, "Luca", "Verdi", "luca.bis@fennera.test", "luca2026", false);
        signup.findViewById(R.id.signup_button).performClick();

        // The message is formatted with the missing field's label; the app refuses before sending,
        // so the loader stays hidden and the button stays enabled.
        waitForText(signup, app().getString(R.string.signup_required_field_format, "I accept the privacy policy"));
        assertEquals(View.GONE, signup.findViewById(R.id.signup_after_send_loader).getVisibility());
        assertTrue(signup.findViewById(R.id.signup_button).isEnabled());
        assertEquals(subscribers, subscriberCount());
        assertFalse(Subscriber.getInstance().isLogged());
    }

    @Test
    public void signUpWithAKnownEmailIsRefusedByTheServer() {
        SignupActivity signup = openSignupFrom(openLoginFrom(openSettings()));
        int subscribers = subscriberCount();

        fillForm(signup, "Anna", "Rossi", "anna@fennera.test", "other", true);
        signup.findViewById(R.id.signup_button).performClick();

        // The server's own message follows the app's signup_error text on a new line.
        waitForText(signup, app().getString(R.string.signup_error) + "\nE-mail already registered: anna@fennera.test");
        assertFalse(signup.isFinishing());
        assertEquals(subscribers, subscriberCount());
        assertFalse(Subscriber.getInstance().isLogged());
    }

    @Test
    public void forgotPasswordForAKnownEmail() {
        // A leading space and capitals still reach a known account and give the success message.
        assertEquals(app().getString(R.string.forgot_password_success), forgotPassword(" ANNA@fennera.test"));
    }

    @Test
    public void forgotPasswordForAnUnknownEmail() {
        assertEquals(app().getString(R.string.forgot_password_error), forgotPassword("nobody@fennera.test"));
    }

    @Test
    public void newProfilePhotoIsStoredOnTheServer() {
        // final because the anonymous callables below read it.
        final EditProfileActivity edit = openEditProfile();
        try {
            pickImage(edit);
            edit.findViewById(R.id.edit_profile_button).performClick();
            // The server gets the photo first and the screen closes later, so the two are awaited
            // one after the other.
            waitUntil("the photo on the server", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    synchronized (server.state()) {
                        // 101 is the server's id for the account that openEditProfile logs in, as
                        // the second-start test asserts for its session.
                        return server.state().subscribers.get(101).has("base64_image");
                    }
                }
            });
            waitUntil("the screen to close", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    // The screen closes only after time passes, so each check moves the looper's
                    // clock 500 ms.
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                    return edit.isFinishing();
                }
            });
            synchronized (server.state()) {
                JsonObject anna = server.state().subscribers.get(101);
                assertEquals(Subscriber.getInstance().getBase64Image(), anna.get("base64_image").getAsString());
                // The server keeps the very base64 the app holds, and the image URL points below
                // this subscriber's photo path on the server.
                assertTrue(anna.getAsJsonObject("image").get("url").getAsString().startsWith(server.baseUrl() + "/iscritti/101/foto/"));
            }
        } finally {
            // Runs even when an assertion fails, so later tests see no base64_image and the seeded
            // image URL.
            restoreAnnasPhoto();
        }
    }

    @Test
    public void profileUpdateWithAStaleSessionIsRefused() {
        EditProfileActivity edit = openEditProfile();
        synchronized (server.state()) {
            // With its session token gone from the server's session map, the next profile update
            // carries a token the server no longer knows.
            server.state().subscriberSessions.remove(Subscriber.getInstance().getSessionToken());
        }
        try {
            pickImage(edit);
            edit.findViewById(R.id.edit_profile_button).performClick();

            waitForText(edit, app().getString(R.string.edit_profile_error_message));
            synchronized (server.state()) {
                // The refused update stored no photo.
                assertFalse(server.state().subscribers.get(101).has("base64_image"));
            }
        } finally {
            restoreAnnasPhoto();
        }
    }

    @Test
    public void logOutClearsTheSubscriberAndTheSavedCredentials() {
        SettingsActivity settings = openSettingsLoggedIn("anna@fennera.test", "anna2026");

        settings.findViewById(R.id.logout_button).performClick();
        // One second of looper time lets the logout's work on the main thread finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertFalse(Subscriber.getInstance().isLogged());
        // Both preference files lose their entries; forgetPreferences in the base class keeps
        // earlier tests' cached values from hiding this.
        assertNull(app().getSharedPreferences("user_details", Context.MODE_PRIVATE).getString("email", null));
        assertNull(app().getSharedPreferences("subscriber_details", Context.MODE_PRIVATE).getString("json", null));
        // Logout starts Settings again, and the new screen shows "Login".
        assertEquals("Login", profileName(openNext(SettingsActivity.class)));
    }

    @Test
    public void secondStartLogsInFromTheSavedCredentials() throws Exception {
        // logIn starts the app itself when the proxy has no instance yet.
        logIn("anna@fennera.test", "anna2026");
        String firstToken = Subscriber.getInstance().getSessionToken();

        // restartProcess clears the application's static state but keeps preferences, so startApp
        // can only log in from the saved credentials.
        restartProcess();
        startApp();
        waitWhileTimePasses("the login from the saved credentials", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Subscriber.getInstance().isLogged();
            }
        });

        assertEquals("anna@fennera.test", Subscriber.getInstance().getEmail());
        // A different token shows a new login was made rather than the old session reused; the
        // server maps it to subscriber 101.
        assertFalse(firstToken.equals(Subscriber.getInstance().getSessionToken()));
        synchronized (server.state()) {
            assertEquals(Integer.valueOf(101), server.state().subscriberSessions.get(Subscriber.getInstance().getSessionToken()));
        }
    }

    private static SettingsActivity openSettings() {
        // Settings is reached through the Home menu row titled "Settings".
        return settingsOf(startApp());
    }

    private static SettingsActivity openSettingsLoggedIn(String email, String password) {
        HomeActivity home = startApp();
        // The app is started before logIn so that Home is already open when Settings is chosen
        // from its menu.
        logIn(email, password);
        return settingsOf(home);
    }

    private static SettingsActivity settingsOf(HomeActivity home) {
        clickMenu(home, "Settings");
        return openNext(SettingsActivity.class);
    }

    private static String profileName(Activity settings) {
        return ((TextView) settings.findViewById(R.id.settings_profile_name)).getText().toString();
    }

    private static LoginActivity openLoginFrom(SettingsActivity settings) {
        // The same profile row opens Login while logged out and EditProfileActivity while logged
        // in (see openEditProfile).
        settings.findViewById(R.id.settings_profile_root_layout).performClick();
        return openNext(LoginActivity.class);
    }

    private static EditProfileActivity openEditProfile() {
        SettingsActivity settings = openSettingsLoggedIn("anna@fennera.test", "anna2026");
        settings.findViewById(R.id.settings_profile_root_layout).performClick();
        return openNext(EditProfileActivity.class);
    }

    private static SignupActivity openSignupFrom(LoginActivity login) {
        login.findViewById(R.id.login_signup_button).performClick();
        final SignupActivity signup = openNext(SignupActivity.class);
        // The signup button turns enabled only once the form sent by the server is built, so this
        // wait marks the form as ready.
        waitUntil("the registration form", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return signup.findViewById(R.id.signup_button).isEnabled();
            }
        });
        return signup;
    }

    private static void submitLogin(LoginActivity login, String email, String password) {
        ((EditText) login.findViewById(R.id.login_email)).setText(email);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_button).performClick();
    }

    /** The view of the form field at that index (the server's form: name, surname, email, password, ...). */
    private static View field(Activity form, int index) {
        // The form container holds one child per field, in the server's order, so an index picks a
        // field.
        return ((ViewGroup) form.findViewById(R.id.signup_form_container)).getChildAt(index);
    }

    private static void fillForm(SignupActivity signup, String name, String surname, String email, String password,
                                 boolean privacy) {
        // Only the first four fields are text; the privacy checkbox sits at index 7.
        String[] texts = {name, surname, email, password};
        for (int i = 0; i < texts.length; i++) {
            ((EditText) field(signup, i).findViewById(R.id.signup_field_text_input)).setText(texts[i]);
        }
        ((CheckBox) field(signup, 7).findViewById(R.id.signup_field_checkbox_input)).setChecked(privacy);
    }

    /** Ticks the choices at those indexes in the multiselect field's dialog and confirms. */
    private static void multiSelect(SignupActivity signup, int fieldIndex, int... choices) {
        field(signup, fieldIndex).findViewById(R.id.signup_field_multiselect_value).performClick();
        // Idling lets the click's dialog fragment be added before it is looked up by tag.
        shadowOf(Looper.getMainLooper()).idle();
        // The tag carries the field key that the server then stores the choices under.
        DialogFragment dialog = (DialogFragment) signup.getFragmentManager()
                .findFragmentByTag("multi_select_registrazione_categorie_news");
        ViewGroup rows = (ViewGroup) dialog.getView().findViewById(R.id.dialog_fragment_multi_select_container);
        for (int choice : choices) {
            // Choices are row positions in the dialog; each click toggles that row's checkbox.
            rows.getChildAt(choice).findViewById(R.id.form_checkbox_item_container).performClick();
        }
        dialog.getView().findViewById(R.id.dialog_fragment_multi_select_confirm_button).performClick();
        // Idling after confirm delivers the selection back to the form field.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the photo and answers the picker with a small PNG. */
    private static void pickImage(EditProfileActivity edit) {
        // A 40 by 30 single-colour bitmap, encoded as PNG; the quality argument is ignored for
        // lossless PNG.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF1565C0);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        final byte[] bytes = png.toByteArray();
        Uri uri = Uri.parse("content://com.fennera.test.images/photo.png");
        // The supplier hands a new stream over the same bytes each time the URI is opened, so the
        // app can read it more than once.
        shadowOf(edit.getContentResolver()).registerInputStreamSupplier(uri, new Supplier<InputStream>() {
            @Override
            public InputStream get() {
                return new ByteArrayInputStream(bytes);
            }
        });
        edit.findViewById(R.id.signup_field_image_input).performClick();
        // The picker the screen started is answered with RESULT_OK and the registered URI, as a
        // real picker would.
        Intent picker = shadowOf(edit).getNextStartedActivityForResult().intent;
        shadowOf(edit).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
    }

    private static String forgotPassword(String email) {
        LoginActivity login = openLoginFrom(openSettings());
        login.findViewById(R.id.login_forgot_password).performClick();
        ForgotPasswordActivity forgot = openNext(ForgotPasswordActivity.class);

        ((EditText) forgot.findViewById(R.id.forgot_password_email)).setText(email);
        forgot.findViewById(R.id.forgot_password_button).performClick();
        waitUntil("the answer", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowDialog.getLatestDialog() != null;
            }
        });
        // android.R.id.message is the message view of a platform AlertDialog.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static void restoreAnnasPhoto() {
        synchronized (server.state()) {
            JsonObject anna = server.state().subscribers.get(101);
            anna.remove("base64_image");
            // Drops the uploaded base64 and restores the image URL the record was seeded with.
            anna.add("image", new JsonParser().parse("{\"url\":\"" + server.baseUrl() + "/images/iscritti/101/\"}"));
        }
    }

    private static int subscriberCount() {
        synchronized (server.state()) {
            // Read under the lock, like every other access to the server's state.
            return server.state().subscribers.size();
        }
    }

    /** Returns the result and opens the screen the caller restarts itself as. */
    private static <T extends Activity> T returnResultAndReopen(Activity caller, Activity finished, Class<T> type) {
        // The result goes back first; the caller restarting itself is what starts the activity
        // that openNext waits for.
        returnResult(caller, finished);
        return openNext(type);
    }

    /** waitUntil while time passes as on a device (a login waits for its profile image, see logIn). */
    private static void waitWhileTimePasses(String what, final Callable<Boolean> condition) {
        waitUntil(what, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Moves the clock 10 ms only while the condition fails, then checks again;
                // waitUntil repeats this, so each round lets 10 ms of device time pass.
                if (!condition.call()) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                }
                return condition.call();
            }
        });
    }

    private static void waitForText(final Activity activity, final String text) {
        waitWhileTimePasses("the text " + text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // texts collects only visible, non-empty TextViews, so a hidden message does not
                // count.
                return texts(activity.getWindow().getDecorView()).contains(text);
            }
        });
    }

    private static Callable<Boolean> finished(final Activity activity) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // isFinishing turns true as soon as the activity calls finish, before it is
                // destroyed.
                return activity.isFinishing();
            }
        };
    }
}
