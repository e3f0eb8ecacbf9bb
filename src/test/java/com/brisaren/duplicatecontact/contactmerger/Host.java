/*
 * Static helpers shared by the Robolectric tests. setUp resets static state a previous test may
 * leave behind, grants the permissions and registers the contacts and SIM provider stubs. The
 * account and contact helpers then insert rows through those stubs, so setUp must run first. The
 * wait helpers pump the main looper while background threads work, until a result dialog appears,
 * and the remaining helpers read dialog messages and CSV rows.
 */
package com.brisaren.duplicatecontact.contactmerger;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.RawContacts;
import android.support.v4.content.FileProvider;


import com.brisaren.duplicatecontact.contactmerger.fragment.HomeFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import host.ContactsProviderStub;
import host.SimPhonebookStub;

/**
 * What the tests share: the host stand-ins registered and loaded, and waits for background work.
 */
public class Host {
    /**
     * The type used for every test account and raw contact, and the suffix of the account
     * setting's values.
     */
    public static final String TYPE = "com.example";

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Grants the app's permissions and registers the contacts and SIM stand-ins. */
    public static void setUp() {
        // A static field outlives each test, so it is set to the same value at the start of every
        // test.
        HomeFragment.sortByName = true;
        // FileProvider keeps the first test's folders in a static cache
        try {
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            // A missing field fails the test rather than letting paths cached by an earlier test
            // carry over.
            throw new AssertionError(e);
        }
        shadowOf(app()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.GET_ACCOUNTS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(SimPhonebookStub.class, "icc");
    }

    public static void addAccount(String name) {
        // Every account uses the same type, TYPE.
        shadowOf(AccountManager.get(app())).addAuthenticator(TYPE);
        shadowOf(AccountManager.get(app())).addAccount(new Account(name, TYPE));
    }

    /** Adds a contact of the account with mobile numbers; returns its raw contact id. */
    public static long addContact(String account, String name, String... numbers) {
        ContentValues raw = new ContentValues();
        raw.put(RawContacts.ACCOUNT_NAME, account);
        raw.put(RawContacts.ACCOUNT_TYPE, TYPE);
        // The new raw contact's id is the last segment of the URI returned by the stub, and each
        // data row below links to it.
        long id = ContentUris.parseId(app().getContentResolver().insert(RawContacts.CONTENT_URI, raw));
        // data1 holds the full name and data2 its first word as the given name, e.g. Ann Lee gives
        // Ann.
        addData(id, StructuredName.CONTENT_ITEM_TYPE, "data1", name, "data2", name.split(" ")[0]);
        for (String number : numbers) {
            // Every number is stored as a mobile number, which is why exported cards show
            // TYPE=CELL.
            addData(id, Phone.CONTENT_ITEM_TYPE, "data1", number, "data2", Phone.TYPE_MOBILE);
        }
        return id;
    }

    /** Adds a data row: columns and values alternate. */
    public static void addData(long rawContactId, String mimeType, Object... columnsAndValues) {
        ContentValues values = new ContentValues();
        values.put("raw_contact_id", rawContactId);
        values.put("mimetype", mimeType);
        // Reads names and values two at a time; an odd count throws an
        // ArrayIndexOutOfBoundsException at the last name.
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            Object value = columnsAndValues[i + 1];
            // Byte arrays stay binary; any other value, such as an int type constant, is stored as
            // its string form.
            if (value instanceof byte[]) {
                values.put((String) columnsAndValues[i], (byte[]) value);
            } else {
                values.put((String) columnsAndValues[i], String.valueOf(value));
            }
        }
        app().getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
    }

    /** Runs the main looper until the condition holds, while background threads work. */
    public static void waitFor(BooleanSupplier condition) {
        // The wait fails after 20 seconds.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Runs the tasks posted to the main looper, so that results background threads post
            // there are delivered before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                // A short pause gives background threads time to progress between looper passes.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for the message dialog that a task shows when it is done, and returns it. */
    public static AlertDialog waitForMessage(AlertDialog before) {
        waitFor(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // A dialog counts only if it differs from before and is not a progress dialog, the
            // kind tasks show while they run.
            return d != null && d != before && !(d instanceof ProgressDialog);
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    public static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    /** A CSV row by its header's column names (values hold no "," sequence here). */
    public static Map<String, String> columns(String header, String row) {
        // Strips the outer quotes and splits on the quote-comma-quote sequence, so a row holding
        // the fields a and b yields a and b.
        String[] names = header.substring(1, header.length() - 1).split("\",\"");
        // Limit -1 keeps trailing empty values, so every header name gets a value.
        String[] values = row.substring(1, row.length() - 1).split("\",\"", -1);
        Map<String, String> columns = new LinkedHashMap<>();
        for (int i = 0; i < names.length; i++) {
            columns.put(names[i], values[i]);
        }
        return columns;
    }
}
