/*
 * Drives the app's information, settings, contact and remove-ads screens under Robolectric and
 * checks both what they show and what they hand on: toolbar titles and version text, preference
 * values against UsageStore's stored defaults, the battery alert preference as the charging
 * receiver reads it, the contact form's checks and outgoing e-mail intent, and the unpaid
 * purchase. Screens are built with setup(), so they are created, started and resumed before any
 * view is read. The private helpers tap a preference through its list row, press the toolbar's
 * navigation button and gather the texts of a view tree. The billing stub is reset after every
 * test.
 */
package com.zenneria.datamanagerandinternetspeed;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.PlayStore;
import com.zenneria.datamanagerandinternetspeed.Activity.AboutUs;
import com.zenneria.datamanagerandinternetspeed.Activity.ContactUsActivity;
import com.zenneria.datamanagerandinternetspeed.Activity.FAQ;
import com.zenneria.datamanagerandinternetspeed.Activity.HelpActivity;
import com.zenneria.datamanagerandinternetspeed.Activity.RemoveAds;
import com.zenneria.datamanagerandinternetspeed.Activity.SettingsActivity;
import com.zenneria.datamanagerandinternetspeed.Receiver.BatteryChargingStatusReceiver;
import com.zenneria.datamanagerandinternetspeed.Services.ChargingFullService;
import com.zenneria.datamanagerandinternetspeed.ui.UsageStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest {

    @After
    public void resetStore() {
        // Runs after every test, so each test meets the billing stub in its reset state.
        PlayStore.resetForTest();
    }

    @Test
    public void aboutShowsTitleAndVersion() {
        AboutUs about = Robolectric.buildActivity(AboutUs.class).setup().get();
        // String.valueOf turns a null title into the text "null", so a missing title fails the
        // comparison instead of throwing.
        assertEquals("About Us", String.valueOf(((Toolbar) about.findViewById(R.id.toolbar)).getTitle()));
        assertEquals("Version: 2.4.6", ((TextView) about.findViewById(R.id.txtVersion)).getText().toString());
    }

    /** Every key the code reads is on the screen with UsageStore's default; a tap writes what readers read; About opens. */
    @Test
    public void settingsShowStoreDefaultsWriteWhatReadersReadAndOpenAbout() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Lets any fragment transaction posted while the activity was created run, so the settings
        // fragment is attached before findFragmentById looks for it.
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.settingsContainer);
        String[] keys = {"pref_battery_full_alert", "pref_notification_enable_notification", "pref_notification_priority",
                "pref_notification_speed_unit", "pref_lock_screen_notification", "pref_enable_when_connected_notification",
                "pref_daily_usage_notification", "pref_data_usage_view", "pref_update_popup"};
        // The shown values are taken before setDefaults writes anything, so they reflect the
        // screen's own defaults rather than values already in the store.
        String[] shown = new String[keys.length];
        for (int i = 0; i < keys.length; i++) {
            Preference p = fragment.findPreference(keys[i]);
            // A checkbox yields "true" or "false" and a list its selected string; any other
            // preference type under these keys would end in a ClassCastException.
            shown[i] = p instanceof CheckBoxPreference ? String.valueOf(((CheckBoxPreference) p).isChecked()) : ((ListPreference) p).getValue();
        }
        UsageStore.setDefaults(Host.app());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Host.app());
        Map<String, ?> stored = prefs.getAll();
        for (int i = 0; i < keys.length; i++) {
            // String.valueOf makes a stored Boolean "true" or "false" and a key that is absent
            // "null", so a key the screen shows but the store lacks fails here; for example a
            // checked box against a stored true compares "true" with "true".
            assertEquals(keys[i], String.valueOf(stored.get(keys[i])), shown[i]);
        }

        // Since the read below defaults to true, it passes only if the tap stored false, so the
        // receiver must then start no service.
        tap(fragment, fragment.findPreference("pref_battery_full_alert"));
        assertFalse(prefs.getBoolean("pref_battery_full_alert", true));
        new BatteryChargingStatusReceiver().onReceive(Host.app(), new Intent(Intent.ACTION_POWER_CONNECTED));
        assertNull(shadowOf(Host.app()).getNextStartedService());
        // The second tap turns the alert back on, and the next power-connected broadcast must
        // start ChargingFullService.
        tap(fragment, fragment.findPreference("pref_battery_full_alert"));
        new BatteryChargingStatusReceiver().onReceive(Host.app(), new Intent(Intent.ACTION_POWER_CONNECTED));
        assertEquals(ChargingFullService.class.getName(), shadowOf(Host.app()).getNextStartedService().getComponent().getClassName());

        // About Us is found by its title, not by a key, and every row with that title is tapped.
        ListView list = fragment.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Preference p = (Preference) list.getAdapter().getItem(i);
            if ("About Us".contentEquals(p.getTitle())) tap(fragment, p);
        }
        assertEquals(AboutUs.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    /** Help and FAQ show their texts under a toolbar whose back arrow returns. */
    @Test
    public void helpAndFaqShowTextsAndBackArrowReturns() {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        assertEquals("Help", String.valueOf(((Toolbar) help.findViewById(R.id.toolbar)).getTitle()));
        // All texts of the window are joined, so the help sentence is found wherever it sits in
        // the layout.
        assertTrue(texts(help.getWindow().getDecorView()).contains("Data usage lists the usage per day"));
        clickBackArrow(help);
        assertTrue(help.isFinishing());

        FAQ faq = Robolectric.buildActivity(FAQ.class).setup().get();
        assertEquals("FAQ", String.valueOf(((Toolbar) faq.findViewById(R.id.toolbar)).getTitle()));
        String[] questions = faq.getResources().getStringArray(R.array.faq_questions);
        String[] answers = faq.getResources().getStringArray(R.array.faq_answers);
        LinearLayout list = faq.findViewById(R.id.faqList);
        // Each question and each answer is its own child, so there are twice as many children as
        // questions; the last two children must be the last question then the last answer, which
        // checks both order and that none was dropped.
        assertEquals(questions.length * 2, list.getChildCount());
        assertEquals(questions[questions.length - 1], ((TextView) list.getChildAt(list.getChildCount() - 2)).getText().toString());
        assertEquals(answers[answers.length - 1], ((TextView) list.getChildAt(list.getChildCount() - 1)).getText().toString());
        clickBackArrow(faq);
        assertTrue(faq.isFinishing());
    }

    /** A valid message becomes an e-mail to the feedback address with the titled subject and the device header. */
    @Test
    public void contactSendsTitledEmailWithDeviceHeader() {
        ContactUsActivity contact = startContact("Contact Us");
        assertEquals("Contact Us: ", ((TextView) contact.findViewById(R.id.suggestion)).getText().toString());
        ((EditText) contact.findViewById(R.id.textField)).setText("  The speed notification does not show up  ");
        contact.findViewById(R.id.btnSubmit).performClick();
        Intent send = shadowOf(contact).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("message/rfc822", send.getType());
        assertEquals("feedback@mail.example", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The subject begins with the Title extra that startContact passed in.
        assertEquals("Contact Us:  Data Manager  2.4.6 (13)", send.getStringExtra(Intent.EXTRA_SUBJECT));
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        // The body is a device header starting with the manufacturer and holding the SDK level,
        // then the trimmed message after a newline and a space.
        assertTrue(text, text.startsWith("Manufacturer: ") && text.contains("SDK Version: 35")
                && text.endsWith("\n The speed notification does not show up"));

        // With no e-mail app the screen stays and says so.
        shadowOf(Host.app()).checkActivities(true);
        // Same valid text as before; with activity checking on, nothing resolves the send intent,
        // so the failure path is taken.
        contact.findViewById(R.id.btnSubmit).performClick();
        assertEquals("No E-Mail app found", ShadowToast.getTextOfLatestToast());
    }

    /** The contact form's rules: empty and blank ask for a description, under 20 characters for six words; none sends. */
    @Test
    public void contactRefusesEmptyBlankAndShortMessages() {
        ContactUsActivity contact = startContact("Suggestion");
        EditText field = contact.findViewById(R.id.textField);
        // A blank message counts as empty; "App is slow today" has 17 characters, under 20, so it
        // draws the six-words error instead.
        String[][] cases = {{"", "Please describe your problem"}, {"      ", "Please describe your problem"},
                {"App is slow today", "Please describe your issue at least in 6 words"}};
        for (String[] c : cases) {
            field.setText(c[0]);
            contact.findViewById(R.id.btnSubmit).performClick();
            assertEquals(c[1], String.valueOf(field.getError()));
        }
        // A null here means none of the three cases started the e-mail intent.
        assertNull(shadowOf(contact).getNextStartedActivity());
    }

    /** The store answers unpaid, so the screen says so and the user stays without premium (Home's ads: HomeActivityTest). */
    @Test
    public void removeAdsUnpaidKeepsAds() {
        RemoveAds removeAds = Robolectric.buildActivity(RemoveAds.class).setup().get();
        removeAds.findViewById(R.id.btnBuyRemoveAds).performClick();
        assertEquals("The purchase was not completed. Ads stay on.",
                ((TextView) removeAds.findViewById(R.id.txtRemoveAdsStatus)).getText().toString());
        // The default passed is true, so this holds only if IsPremium was stored as false.
        assertFalse(Host.app().getSharedPreferences("Premium", 0).getBoolean("IsPremium", true));
    }

    /**
     * The Title extra becomes the prefix of the suggestion label and of the e-mail subject, as
     * "Contact Us: " above shows.
     */
    private static ContactUsActivity startContact(String title) {
        Intent intent = new Intent(Host.app(), ContactUsActivity.class).putExtra("Title", title);
        return Robolectric.buildActivity(ContactUsActivity.class, intent).setup().get();
    }

    /** A tap on a preference's row in the settings list. */
    private static void tap(PreferenceFragment fragment, Preference preference) {
        ListView list = fragment.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are matched by identity, not by key or title, so only this exact Preference
            // object counts.
            if (list.getAdapter().getItem(i) == preference) {
                // A null view is enough here, since the click is dispatched by position to the
                // preference at that row.
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
                return;
            }
        }
        // A null preference, as findPreference gives for an unknown key, fails the loop and then
        // throws a NullPointerException while building this message.
        throw new AssertionError("not listed: " + preference.getKey());
    }

    private static void clickBackArrow(Activity activity) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            // Every ImageButton among the toolbar's direct children is clicked; the navigation
            // arrow is one, and any other would be clicked as well.
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
    }

    private static String texts(View view) {
        // A TextView, which includes EditText and Button, returns its own text without descending
        // further.
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            // Children's texts are joined by newlines; views that are neither a TextView nor a
            // group add nothing.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.append(texts(((ViewGroup) view).getChildAt(i))).append('\n');
        }
        return all.toString();
    }
}
