/*
 * Robolectric tests that seed contacts through the Host helpers, launch MainActivity and drive the
 * duplicates screen's buttons, menu items and settings. They check list rows, dialog messages, the
 * provider's contact count and the vCard files in external storage. Each test adds its contacts
 * before start(), because the scan runs as soon as the activity is built. The scan's dialog is
 * kept in scanned and passed to later waits, so that they return only a dialog shown after it.
 */
package com.brisaren.duplicatecontact.contactmerger;

import static com.brisaren.duplicatecontact.contactmerger.Host.*;
import static com.brisaren.duplicatecontact.contactmerger.StartTest.home;
import static com.brisaren.duplicatecontact.contactmerger.StartTest.rows;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The duplicates screen's buttons, export, delete and the settings it reads.
 */
@RunWith(RobolectricTestRunner.class)
public class DuplicatesScreenTest {
    /**
     * Captured before any test changes the default locale, so restoreLocale can put it back after
     * normalisedNumbersCompareEqual switches to GERMANY.
     */
    private final Locale locale = Locale.getDefault();
    private MainActivity activity;
    /**
     * The dialog shown when the launch scan finishes; later waits pass it so they skip it and
     * return only a newer dialog.
     */
    private AlertDialog scanned;

    @Before
    public void setUpHost() {
        setUp();
        // All seeded contacts belong to this account; accountSettingLimitsTheScan adds a second
        // one.
        addAccount("me@example.com");
    }

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    /** Ann twice, Bob with two numbers and again with one, Carl once; Ann has an e-mail and an address. */
    private void seed() {
        long ann = addContact("me@example.com", "Ann Lee", "030 1234567");
        addData(ann, Email.CONTENT_ITEM_TYPE, "data1", "ann@example.com", "data2", Email.TYPE_HOME);
        addData(ann, StructuredPostal.CONTENT_ITEM_TYPE, "data1", "Main St 1 Berlin", "data2", StructuredPostal.TYPE_WORK);
        // Same name as the first Ann, and a number that differs only in punctuation, so both are
        // listed as 0301234567.
        addContact("me@example.com", "Ann Lee", "(030) 123-4567");
        addContact("me@example.com", "Bob", "0301111111", "0302222222");
        addContact("me@example.com", "Bob", "0301111111");
        addContact("me@example.com", "Carl", "0309999999");
    }

    private void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Null means any dialog that is not a progress dialog ends the wait.
        scanned = waitForMessage(null);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private List<String> labels() {
        List<String> labels = new ArrayList<>();
        for (String row : rows(activity)) {
            // Drops the trailing tick flag that rows() appends after the last space, e.g.
            // "0309999999 Carl false" becomes "0309999999 Carl".
            labels.add(row.substring(0, row.lastIndexOf(' ')));
        }
        return labels;
    }

    /**
     * commit writes the settings before start() builds the activity that reads them; a null
     * account passed to putString removes the key, so the scan covers all accounts.
     */
    private static void setPreferences(boolean saveToStorage, boolean normalize, String account) {
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("SAVESDCARD", saveToStorage)
                .putBoolean("REMOVEPREF", normalize).putString("PREFACCOUNTSAVE", account).commit();
    }

    private static int contactCount() {
        // Counts aggregate contacts in the provider stub registered by setUp; try-with-resources
        // closes the cursor.
        try (Cursor contacts = app().getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null)) {
            return contacts.getCount();
        }
    }

    @Test
    public void showAllThenOnlyDuplicates() {
        seed();
        start();
        // Only the duplicate groups show at first, which are both Anns and both Bobs; Carl appears
        // once show-all is clicked.
        assertEquals(4, rows(activity).size());

        click(R.id.fab_show_all);
        assertEquals(5, rows(activity).size());

        // A second click toggles back to duplicates only.
        click(R.id.fab_show_all);
        assertEquals(4, rows(activity).size());
    }

    @Test
    public void sortByNameThenByNumber() {
        seed();
        start();

        // The first click switches from number-first rows to name-first rows, and the button is
        // relabelled to offer the other order.
        click(R.id.fab_sort_by_name);
        List<String> byName = labels();
        assertEquals(5, byName.size());
        // Numbers are shown without spaces or punctuation, e.g. 030 1234567 as 0301234567.
        assertTrue(byName.get(0).startsWith("Ann Lee 0301234567"));
        assertTrue(byName.get(4).startsWith("Carl 0309999999"));
        assertEquals("Sort by number", ((com.github.clans.fab.FloatingActionButton) activity.findViewById(R.id.fab_sort_by_name)).getLabelText());

        click(R.id.fab_sort_by_name);
        List<String> byNumber = labels();
        // After either sort click all five cards are listed, even though show-all was never
        // clicked.
        assertTrue(byNumber.get(0).startsWith("0301111111"));
        // Carl is last in both orders: C is the last initial and 0309999999 is the largest number.
        assertEquals("0309999999 Carl", byNumber.get(4));
    }

    @Test
    public void tapShowsAccountAndNumbers() {
        seed();
        start();
        ListView list = activity.findViewById(R.id.myListView);
        // Bob's one-number card, ticked as an extra; its index in rows is also its adapter
        // position.
        int bob = rows(activity).indexOf("0301111111 Bob true");

        // The adapter's own view for the position is passed, so the item-click listener gets a
        // real row.
        list.performItemClick(list.getAdapter().getView(bob, null, list), bob, bob);

        // The tap shows a custom toast with the account as its title and the name and number as
        // its body.
        View toast = ShadowToast.getLatestToast().getView();
        assertEquals("me@example.com", ((TextView) toast.findViewById(R.id.titletoast)).getText().toString());
        assertEquals("Bob 0301111111", ((TextView) toast.findViewById(R.id.texttoast)).getText().toString());
    }

    @Test
    public void exportTicksAllAndWritesTheirCards() throws Exception {
        seed();
        start();

        click(R.id.fab_export);
        AlertDialog exported = waitForMessage(scanned);
        assertEquals("Exported 5 contacts", message(exported));
        // The first export file is numbered 0000 and written in the external storage root.
        String cards = new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "0000_backup.vcf").toPath()), "UTF-8");
        // Counts vCard 3.0 headers: split with limit -1 yields one more piece than there are
        // matches, so five cards give six pieces.
        assertEquals(5, cards.split("BEGIN:VCARD\r\nVERSION:3.0\r\n", -1).length - 1);
        // Ann's first card carries her name split into family and given parts, the normalised
        // mobile number, the home e-mail and the work address in the street field.
        assertTrue(cards.contains("FN:Ann Lee\r\nN:Lee;Ann;;;\r\nTEL;TYPE=CELL:0301234567\r\n"
                + "EMAIL;TYPE=HOME:ann@example.com\r\nADR;TYPE=WORK:;;Main St 1 Berlin;;;;\r\nEND:VCARD\r\n"));
        // Bob's one-word name leaves the family part empty.
        assertTrue(cards.contains("FN:Bob\r\nN:;Bob;;;\r\n"));

        // A second export reports zero contacts and creates no 0001 file.
        click(R.id.fab_export);
        assertEquals("Exported 0 contacts", message(waitForMessage(exported)));
        assertFalse(new File(Environment.getExternalStorageDirectory(), "0001_backup.vcf").exists());
    }

    @Test
    public void deleteAfterConfirmBacksUpFirst() throws Exception {
        seed();
        start();

        // The delete menu item asks for confirmation before deleting anything.
        shadowOf(activity).clickMenuItem(R.id.action_delete);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // This test does not call setPreferences, and the deleted cards are saved to this numbered
        // file before they are removed.
        File backup = new File(Environment.getExternalStorageDirectory(), "0000_deleted.vcf");
        assertEquals("Deleted 2 contacts and saved them in " + backup.getPath(), message(waitForMessage(confirm)));
        // The two ticked extras go, leaving three of the five cards.
        assertEquals(3, contactCount());
        assertEquals(3, rows(activity).size());
        String cards = new String(Files.readAllBytes(backup.toPath()), "UTF-8");
        assertTrue(cards.contains("FN:Ann Lee\r\n"));
        // The backup holds the removed Bob card, the one with a single number.
        assertTrue(cards.contains("FN:Bob\r\nN:;Bob;;;\r\nTEL;TYPE=CELL:0301111111\r\nEND:VCARD\r\n"));
    }

    @Test
    public void deleteCanBeRefused() {
        seed();
        start();

        shadowOf(activity).clickMenuItem(R.id.action_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // One pass of the main looper, so that anything the negative button posts runs before the
        // count.
        waitFor(() -> true);

        assertEquals(5, contactCount());
    }

    @Test
    public void deleteInBatchesOfTenWithoutBackup() {
        setPreferences(false, false, null);
        // Twenty-six identical cards: one is kept and 25 are flagged.
        for (int i = 0; i < 26; i++) {
            addContact("me@example.com", "Dan", "0305555555");
        }
        start();
        assertEquals("Found 25 duplicates", message(scanned));

        shadowOf(activity).clickMenuItem(R.id.action_delete);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertEquals("Deleted 25 contacts", message(waitForMessage(confirm)));
        assertEquals(1, contactCount());
        // With saving to storage off, no backup file is written.
        assertEquals(0, Environment.getExternalStorageDirectory().list().length);
    }

    @Test
    public void normalisedNumbersCompareEqual() {
        // Under the German locale and with REMOVEPREF on, the +49 number and the 030 number count
        // as one; with it off they differ.
        Locale.setDefault(Locale.GERMANY);
        addContact("me@example.com", "Eva", "+49 30 1234567");
        addContact("me@example.com", "Eva", "030 1234567");

        setPreferences(true, true, null);
        start();
        assertEquals("Found 1 duplicates", message(scanned));

        setPreferences(true, false, null);
        start();
        assertEquals("Found 0 duplicates", message(scanned));
    }

    @Test
    public void accountSettingLimitsTheScan() {
        addAccount("other@example.com");
        addContact("other@example.com", "Fay", "0307777777");
        addContact("other@example.com", "Fay", "0307777777");
        addContact("me@example.com", "Gus", "0308888888");
        addContact("me@example.com", "Gus", "0308888888");
        addContact("me@example.com", "Gus", "0308888888");
        start();
        // With no account setting, the scan covers both accounts and finds one extra Fay card and
        // two extra Gus cards.
        assertEquals("Found 3 duplicates", message(scanned));

        // the settings screen from the menu offers each account; the scan on return takes the one chosen
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        // Settings is started for a result, and the test builds that activity from the captured
        // intent.
        Intent settingsIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class, settingsIntent).setup().get();
        ListPreference account = (ListPreference) settings.findPreference("PREFACCOUNTSAVE");
        // Each account's value is its name, a plus sign and TYPE; the empty value stands for all
        // accounts.
        assertTrue(List.of(account.getEntryValues()).containsAll(List.of("", "other@example.com+" + TYPE, "me@example.com+" + TYPE)));
        account.setValue("me@example.com+" + TYPE);
        // The result arrives as cancelled, yet the activity still scans again with the chosen
        // account.
        shadowOf(activity).receiveResult(settingsIntent, Activity.RESULT_CANCELED, null);
        assertEquals("Found 2 duplicates", message(waitForMessage(scanned)));
        // Only Gus cards remain; labels end with the name because the rows put the number first.
        assertTrue(labels().stream().allMatch(label -> label.endsWith("Gus")));

        // "all accounts" removes the key
        assertFalse(account.getOnPreferenceChangeListener().onPreferenceChange(account, ""));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app()).contains("PREFACCOUNTSAVE"));
    }
}
