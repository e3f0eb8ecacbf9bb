package com.brisaren.duplicatecontact.contactmerger;

import static com.brisaren.duplicatecontact.contactmerger.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.widget.EditText;
import android.widget.TextView;

import com.brisaren.duplicatecontact.contactmerger.helper.MyApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Backing accounts up by e-mail from the backup screen of MainActivity's menu.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {
    private static final byte[] PHOTO = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3};
    private MainActivity activity;

    @Before
    public void setUpHost() {
        setUp();
        addAccount("me@example.com");
        addAccount("other@example.com");
    }

    /** Ann with every kind of data, Bob with a photo and Cid in the first account; Dan in the other; Eve twice on the SIM. */
    private void seed() {
        long ann = addContact("me@example.com", "Ann Lee");
        addData(ann, StructuredName.CONTENT_ITEM_TYPE, "data1", "Ann Lee", "data4", "Dr.", "data2", "Ann", "data3", "Lee", "data6", "Jr.");
        addData(ann, Phone.CONTENT_ITEM_TYPE, "data1", "0301", "data2", Phone.TYPE_MOBILE);
        addData(ann, Phone.CONTENT_ITEM_TYPE, "data1", "0302", "data2", Phone.TYPE_HOME);
        addData(ann, Phone.CONTENT_ITEM_TYPE, "data1", "0303", "data2", Phone.TYPE_WORK);
        addData(ann, Phone.CONTENT_ITEM_TYPE, "data1", "0304", "data2", Phone.TYPE_FAX_WORK);
        addData(ann, Email.CONTENT_ITEM_TYPE, "data1", "ann@home.example", "data2", Email.TYPE_HOME);
        addData(ann, Email.CONTENT_ITEM_TYPE, "data1", "ann@work.example", "data2", Email.TYPE_WORK);
        addData(ann, StructuredPostal.CONTENT_ITEM_TYPE, "data1", "Home St 1, Berlin", "data2", StructuredPostal.TYPE_HOME,
                "data4", "Home St 1", "data7", "Berlin", "data9", "10115", "data10", "DE");
        addData(ann, StructuredPostal.CONTENT_ITEM_TYPE, "data1", "Work St 2, Hamburg", "data2", StructuredPostal.TYPE_WORK,
                "data4", "Work St 2", "data7", "Hamburg");
        addData(ann, Organization.CONTENT_ITEM_TYPE, "data1", "ACME", "data2", Organization.TYPE_WORK, "data4", "Engineer");
        addData(ann, Website.CONTENT_ITEM_TYPE, "data1", "https://ann.example");
        addData(ann, Event.CONTENT_ITEM_TYPE, "data1", "1980-01-02", "data2", Event.TYPE_BIRTHDAY);
        addData(ann, Event.CONTENT_ITEM_TYPE, "data1", "2005-06-07", "data2", Event.TYPE_ANNIVERSARY);
        addData(ann, Note.CONTENT_ITEM_TYPE, "data1", "Met at \"the fair\", 2004");
        long bob = addContact("me@example.com", "Bob", "0305");
        addData(bob, Photo.CONTENT_ITEM_TYPE, "data15", PHOTO);
        addContact("me@example.com", "Cid", "0306");
        addContact("other@example.com", "Dan", "0307");
        addSim("Eve Smith", "0170-1");
        addSim("Eve Smith", "0170 2");
    }

    private static void addSim(String name, String number) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("number", number);
        app().getContentResolver().insert(Uri.parse("content://icc/adn"), values);
    }

    /** Opens the backup screen from the menu and waits for its accounts: SIM, me, other. */
    private void openBackup() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitForMessage(null);
        shadowOf(activity).clickMenuItem(R.id.action_backup);
        waitFor(() -> activity.findViewById(R.id.action_export) != null && activity.findViewById(R.id.action_export).isEnabled());
    }

    private void chooseAccounts(int... indexes) {
        activity.findViewById(R.id.action_select_accounts).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        for (int index : indexes) {
            shadowOf(dialog).clickOnItem(index);
        }
        dialog.dismiss();
    }

    private String status() {
        return ((TextView) activity.findViewById(R.id.status)).getText().toString();
    }

    private void export(String address) {
        ((EditText) activity.findViewById(R.id.address)).setText(address);
        activity.findViewById(R.id.action_export).performClick();
    }

    /** Waits for the chooser the export offers, answers it as the e-mail app would, and returns what it offered. */
    private Intent sendNext() {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult[] next = new ShadowActivity.IntentForResult[1];
        waitFor(() -> (next[0] = shadow.getNextStartedActivityForResult()) != null);
        shadow.receiveResult(next[0].intent, Activity.RESULT_OK, null);
        return next[0].intent;
    }

    /** The entries of the zip that the chooser offered. */
    private static Map<String, byte[]> unzip(Intent chooser) throws IOException {
        Uri uri = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM);
        Map<String, byte[]> entries = new LinkedHashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(new File(app().getCacheDir(), uri.getLastPathSegment())))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                zip.transferTo(bytes);
                entries.put(entry.getName().replaceAll("^contacts .*\\.", "contacts."), bytes.toByteArray());
            }
        }
        return entries;
    }

    private static String crc(byte[] bytes) {
        CRC32 crc = new CRC32();
        crc.update(bytes);
        return Long.toHexString(crc.getValue());
    }

    @Test
    public void adsLoadOnlyWhenOnlineAndAllowed() {
        MyApp.instance.config.showHomeAds = false;
        ConnectivityManager network = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        openBackup();
        assertNull(MyApp.instance.interstitialAd);

        shadowOf(network).setActiveNetworkInfo(online);
        activity.onBackPressed();
        shadowOf(activity).clickMenuItem(R.id.action_backup);
        waitFor(() -> activity.findViewById(R.id.action_export) != null);
        assertNotNull(MyApp.instance.interstitialAd);
        assertFalse(MyApp.instance.interstitialAd.isLoaded());
    }

    @Test
    public void noAccountOrNoAddressIsAnError() {
        seed();
        openBackup();
        export("me@example.com");
        assertEquals("Choose at least one account", status());

        chooseAccounts(1);
        export("");
        assertEquals("Enter an e-mail address", status());
    }

    @Test
    public void csvOfAccountAndSimGoesToTheMailApp() throws IOException {
        seed();
        openBackup();
        chooseAccounts(0, 1);
        export("backup@example.com");

        Intent chooser = sendNext();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("backup@example.com", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(send.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Contacts backup "));
        Map<String, byte[]> zip = unzip(chooser);
        assertEquals(Arrays.asList("contacts.csv", "checksum_crc32.txt"), Arrays.asList(zip.keySet().toArray()));
        assertEquals(crc(zip.get("contacts.csv")), new String(zip.get("checksum_crc32.txt")));

        String[] rows = new String(zip.get("contacts.csv"), "UTF-8").split("\r\n");
        assertEquals(5, rows.length);
        Map<String, String> eve = columns(rows[0], rows[1]);
        assertEquals(86, eve.size());
        assertEquals("Eve Smith 01701 01702", eve.get("First Name") + " " + eve.get("Last Name") + " "
                + eve.get("Mobile Phone") + " " + eve.get("Home Phone"));
        Map<String, String> ann = columns(rows[0], rows[2]);
        assertEquals("Dr. Ann Lee Jr. ACME Engineer", String.join(" ", ann.get("Title"), ann.get("First Name"),
                ann.get("Last Name"), ann.get("Suffix"), ann.get("Company"), ann.get("Job Title")));
        assertEquals("0301 0302 0303 0304", String.join(" ", ann.get("Mobile Phone"), ann.get("Home Phone"),
                ann.get("Business Phone"), ann.get("Business Fax")));
        assertEquals("Home St 1 Berlin 10115 DE Work St 2 Hamburg", String.join(" ", ann.get("Home Street"),
                ann.get("Home City"), ann.get("Home Postal Code"), ann.get("Home Country"), ann.get("Business Street"),
                ann.get("Business City")));
        assertEquals("ann@home.example ann@work.example", ann.get("E-mail Address") + " " + ann.get("E-mail 2 Address"));
        assertEquals("1980-01-02 2005-06-07", ann.get("Birthday") + " " + ann.get("Anniversary"));
        assertEquals("https://ann.example", ann.get("Web Page"));
        assertTrue(rows[2].contains(",\"Met at \"\"the fair\"\", 2004\","));
        assertEquals("Cid 0306", columns(rows[0], rows[4]).get("First Name") + " " + columns(rows[0], rows[4]).get("Mobile Phone"));

        waitFor(() -> status().startsWith("Done"));
        assertEquals("Done: 5 records of 2 accounts in 1 files", status());
    }

    @Test
    public void textWithPhotos() throws IOException {
        seed();
        openBackup();
        chooseAccounts(1);
        activity.findViewById(R.id.radioButtonText).performClick();
        activity.findViewById(R.id.include_photos).performClick();
        export("backup@example.com");

        Map<String, byte[]> zip = unzip(sendNext());
        assertEquals(Arrays.asList("contacts.txt", "checksum_crc32.txt", "Photo_001.jpg"), Arrays.asList(zip.keySet().toArray()));
        assertArrayEquals(PHOTO, zip.get("Photo_001.jpg"));
        String text = new String(zip.get("contacts.txt"), "UTF-8");
        assertTrue(text.startsWith("Contact: Ann Lee\r\nHome phone: 0302\r\nMobile phone: 0301\r\nWork phone: 0303\r\n"
                + "Work fax: 0304\r\nE-mail: ann@home.example\r\nE-mail: ann@work.example\r\n"
                + "Home address: Home St 1, Berlin\r\nWork address: Work St 2, Hamburg\r\nCompany: ACME\r\nJob title: Engineer\r\n"
                + "Web page: https://ann.example\r\nBirthday: 1980-01-02\r\nAnniversary: 2005-06-07\r\n"
                + "Notes: Met at \"the fair\", 2004\r\n\r\nContact: Bob\r\nMobile phone: 0305\r\n"));
    }

    @Test
    public void cancelStopsTheExport() {
        for (int i = 0; i < 60; i++) {
            addContact("me@example.com", "Person " + i, "030" + i);
        }
        openBackup();
        chooseAccounts(1);
        export("backup@example.com");
        activity.findViewById(R.id.action_cancel).performClick();

        waitFor(() -> activity.findViewById(R.id.action_export).isEnabled());
        assertEquals("Export cancelled", status());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void aPhotoOverTenMegabytesGetsAnAttachmentOfItsOwn() throws IOException {
        long aaron = addContact("me@example.com", "Aaron", "0308");
        addData(aaron, Photo.CONTENT_ITEM_TYPE, "data15", new byte[10 * 1024 * 1024 + 1]);
        long bob = addContact("me@example.com", "Bob", "0309");
        addData(bob, Photo.CONTENT_ITEM_TYPE, "data15", new byte[6 * 1024 * 1024]);
        long cid = addContact("me@example.com", "Cid", "0310");
        addData(cid, Photo.CONTENT_ITEM_TYPE, "data15", new byte[6 * 1024 * 1024]);
        addContact("me@example.com", "Dee", "0311");
        addSim("Eve", "0170");
        openBackup();
        chooseAccounts(0, 1);
        activity.findViewById(R.id.include_photos).performClick();
        export("backup@example.com");

        Map<String, byte[]> first = unzip(sendNext());
        Intent second = sendNext();
        Map<String, byte[]> third = unzip(sendNext());
        Map<String, byte[]> fourth = unzip(sendNext());

        assertEquals(Arrays.asList("\"Eve\""), rowsAfterOneHeader(first));
        assertTrue(second.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_SUBJECT).endsWith("(2 of 4)"));
        Map<String, byte[]> own = unzip(second);
        assertEquals(10 * 1024 * 1024 + 1, own.get("Photo_001.jpg").length);
        assertEquals(Arrays.asList("\"Aaron\""), rowsAfterOneHeader(own));
        assertEquals(Arrays.asList("\"Bob\""), rowsAfterOneHeader(third));
        assertEquals(Arrays.asList("\"Cid\"", "\"Dee\""), rowsAfterOneHeader(fourth));
        assertTrue(fourth.containsKey("checksum_crc32_all.txt"));
        waitFor(() -> status().startsWith("Done"));
        assertEquals("Done: 5 records of 2 accounts in 4 files", status());
    }

    /** The first name of each row of an attachment's CSV, after checking that the header opens it and stands there alone. */
    private static List<String> rowsAfterOneHeader(Map<String, byte[]> attachment) throws IOException {
        List<String> rows = new ArrayList<>(Arrays.asList(new String(attachment.get("contacts.csv"), "UTF-8").split("\r\n")));
        String header = rows.remove(0);
        assertTrue(header, header.startsWith("\"Title\",\"First Name\","));
        List<String> firstNames = new ArrayList<>();
        for (String row : rows) {
            assertNotEquals(header, row);
            firstNames.add(row.split(",")[1]);
        }
        return firstNames;
    }
}
