/*
 * Robolectric tests that MainActivity, once launched with the permissions it needs, scans the
 * contacts and shows the duplicate list and a "Found N duplicates" dialog. The static helpers here
 * render every adapter position to read its text and tick, and return the home fragment;
 * DuplicatesScreenTest imports them. The tests cover which cards get ticked, the list after the
 * backup screen, a delayed start when a permission is missing, and an empty phonebook.
 */
package com.brisaren.duplicatecontact.contactmerger;

import static com.brisaren.duplicatecontact.contactmerger.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.brisaren.duplicatecontact.contactmerger.fragment.HomeFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Launching the app shows the duplicates screen and scans at once.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUpHost() {
        setUp();
        addAccount("me@example.com");
    }

    /** The visible rows as "name ticked?", in list order. */
    static List<String> rows(MainActivity activity) {
        ListView list = activity.findViewById(R.id.myListView);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Text and tick are joined by a space, e.g. "0301111111 Bob true", and callers split
            // at the last space.
            rows.add(((TextView) row.findViewById(R.id.textView1)).getText() + " "
                    + ((CheckBox) row.findViewById(R.id.checkTextView1)).isChecked());
        }
        return rows;
    }

    static HomeFragment home(MainActivity activity) {
        // The first fragment in the manager is cast to HomeFragment.
        return (HomeFragment) activity.getSupportFragmentManager().getFragments().get(0);
    }

    @Test
    public void startScansAndTicksTheExtraCards() {
        addContact("me@example.com", "Ann", "030 1234567");
        addContact("me@example.com", "Ann", "(030) 123-4567");
        addContact("me@example.com", "Bob", "0301111111", "0302222222");
        addContact("me@example.com", "Bob", "0301111111");
        addContact("me@example.com", "Carl", "0309999999");

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Ann's second card has the same number once punctuation is dropped, and Bob's one-number
        // card holds a number his other card also has.
        assertEquals("Found 2 duplicates", message(waitForMessage(null)));
        List<String> rows = rows(activity);
        assertEquals(4, rows.size());
        assertTrue(rows.containsAll(List.of("0301111111 Bob true", "0301234567 Ann true", "0301234567 Ann false")));
        // A card with several numbers shows an ellipsis in place of a number and stays unticked.
        assertTrue(rows.stream().anyMatch(r -> r.endsWith("... Bob false")));
        // the ticked cards are Ann's second and Bob's one-number card
        HomeFragment home = home(activity);
        List<Long> ticked = new ArrayList<>();
        for (int position : home.getAdapter().getSelectedPositions()) {
            ticked.add(home.getContact(position).getId());
        }
        // Sorting makes the comparison independent of list order.
        ticked.sort(null);
        assertEquals(List.of(2L, 4L), ticked);
    }

    @Test
    public void onlyContactsWhoseNumbersAreAllHeldElsewhereAreDuplicates() {
        addContact("me@example.com", "Ann", "0301", "0302");
        addContact("me@example.com", "Bob", "0302", "0303");
        addContact("me@example.com", "Cid", "0303");
        // Dan ties with Bob in Cid's group but holds 0304, which no one else has
        addContact("me@example.com", "Dan", "0303", "0304");

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Only Cid is ticked; Bob and Dan are listed unticked, and Ann is not listed at all.
        assertEquals("Found 1 duplicates", message(waitForMessage(null)));
        List<String> rows = rows(activity);
        assertEquals(3, rows.size());
        assertTrue(rows.contains("0303 Cid true"));
        assertTrue(rows.stream().anyMatch(r -> r.endsWith("... Bob false")));
        assertTrue(rows.stream().anyMatch(r -> r.endsWith("... Dan false")));
    }

    @Test
    public void theListShowsAgainAfterTheBackupScreen() {
        addContact("me@example.com", "Ann", "0301");
        addContact("me@example.com", "Ann", "0301");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog scanned = waitForMessage(null);
        shadowOf(activity).clickMenuItem(R.id.action_backup);
        // Waits until the backup screen's export action exists and is enabled.
        waitFor(() -> activity.findViewById(R.id.action_export) != null && activity.findViewById(R.id.action_export).isEnabled());

        // Going back shows the duplicates screen, which scans again, so the wait looks for a
        // dialog newer than scanned.
        activity.onBackPressed();

        assertEquals("Found 1 duplicates", message(waitForMessage(scanned)));
        // Two identical cards: one is left unticked and the other is ticked as its duplicate.
        assertEquals(List.of("0301 Ann false", "0301 Ann true"), rows(activity));
    }

    @Test
    public void startAsksForMissingPermissionsFirst() {
        // Denying a single permission is enough to make the launch request them.
        shadowOf(app()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(List.of(MainActivity.PERMISSIONS),
                List.of(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        // No fragment is added until the permissions are granted.
        assertTrue(activity.getSupportFragmentManager().getFragments().isEmpty());

        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // new int[4] holds four zeros, which is PERMISSION_GRANTED for each result.
        activity.onRequestPermissionsResult(1, MainActivity.PERMISSIONS, new int[4]);

        assertEquals("Found 0 duplicates", message(waitForMessage(null)));
    }

    @Test
    public void startWithNoContactsFindsNone() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // With no contacts the scan still finishes and reports zero.
        assertEquals("Found 0 duplicates", message(waitForMessage(null)));
        assertTrue(rows(activity).isEmpty());
    }
}
