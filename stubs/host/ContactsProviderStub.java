/*
 * Stand-in for the system Contacts Provider (authority com.android.contacts), which does not exist
 * under Robolectric. It keeps contacts, raw contacts and data rows in an in-memory SQLite database,
 * one contact per raw contact, and serves what the app asks: queries of data (and its phone,
 * e-mail and postal views), raw contacts and contacts; deletes of raw contacts with their data;
 * inserts of raw contacts and data rows, so a run can load its own contacts; and contact photos.
 * Register it with Robolectric.setupContentProvider(ContactsProviderStub.class, "com.android.contacts").
 */
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ContactsProviderStub extends ContentProvider {

    private static final int DATA = 1, PHONES = 2, EMAILS = 3, POSTALS = 4, RAW_CONTACTS = 5, CONTACTS = 6, PHOTO = 7;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(ContactsContract.AUTHORITY, "data", DATA);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data/emails", EMAILS);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data/postals", POSTALS);
        MATCHER.addURI(ContactsContract.AUTHORITY, "raw_contacts", RAW_CONTACTS);
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts/#/photo", PHOTO);
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts/#/display_photo", PHOTO);
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT, lookup TEXT)");
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
                + " account_name TEXT, account_type TEXT)");
        StringBuilder columns = new StringBuilder();
        StringBuilder viewColumns = new StringBuilder();
        for (int i = 1; i <= 15; i++) {
            columns.append(", data").append(i);
            viewColumns.append(", d.data").append(i).append(" AS data").append(i);
        }
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, mimetype TEXT"
                + columns + ")");
        db.execSQL("CREATE VIEW view_raw_contacts AS SELECT r._id AS _id, r.contact_id AS contact_id,"
                + " r.account_name AS account_name, r.account_type AS account_type, c.display_name AS display_name"
                + " FROM raw_contacts r JOIN contacts c ON c._id = r.contact_id");
        db.execSQL("CREATE VIEW view_data AS SELECT d._id AS _id, d.raw_contact_id AS raw_contact_id,"
                + " r.contact_id AS contact_id, c.display_name AS display_name, c.lookup AS lookup,"
                + " r.account_name AS account_name, r.account_type AS account_type, d.mimetype AS mimetype"
                + viewColumns + " FROM data d JOIN raw_contacts r ON r._id = d.raw_contact_id"
                + " JOIN contacts c ON c._id = r.contact_id");
        return true;
    }

    /**
     * Adds "mimetype = ?" in front of the caller's selection, with its value as the first argument.
     */
    private Cursor queryData(String mimeType, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String where = "mimetype = ?" + (selection == null ? "" : " AND (" + selection + ")");
        String[] args = new String[1 + (selectionArgs == null ? 0 : selectionArgs.length)];
        args[0] = mimeType;
        if (selectionArgs != null) {
            System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
        }
        return db.query("view_data", projection, where, args, null, null, sortOrder);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        switch (MATCHER.match(uri)) {
            case DATA:
                return db.query("view_data", projection, selection, selectionArgs, null, null, sortOrder);
            case PHONES:
                return queryData(Phone.CONTENT_ITEM_TYPE, projection, selection, selectionArgs, sortOrder);
            case EMAILS:
                return queryData(Email.CONTENT_ITEM_TYPE, projection, selection, selectionArgs, sortOrder);
            case POSTALS:
                return queryData(StructuredPostal.CONTENT_ITEM_TYPE, projection, selection, selectionArgs, sortOrder);
            case RAW_CONTACTS:
                return db.query("view_raw_contacts", projection, selection, selectionArgs, null, null, sortOrder);
            case CONTACTS:
                return db.query("contacts", projection, selection, selectionArgs, null, null, sortOrder);
            // A query of contacts/#/photo matches PHOTO and still lands here and throws, while the
            // real Contacts Provider answers it with a cursor holding the thumbnail bytes in its
            // photo column.
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /**
     * A raw contact gets a contact of its own; a data row is stored as given, a name row also names
     * the contact and a photo row's bytes (data15) go to a file of the contact.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        switch (MATCHER.match(uri)) {
            case RAW_CONTACTS: {
                ContentValues contact = new ContentValues();
                contact.put("display_name", "");
                long contactId = db.insert("contacts", null, contact);
                contact.put("lookup", "lookup" + contactId);
                db.update("contacts", contact, "_id = ?", new String[]{Long.toString(contactId)});
                ContentValues raw = new ContentValues(values);
                raw.put("contact_id", contactId);
                return ContentUris.withAppendedId(uri, db.insert("raw_contacts", null, raw));
            }
            case DATA: {
                ContentValues row = new ContentValues(values);
                String rawId = row.getAsString("raw_contact_id");
                String contactId = contactIdOf(rawId);
                if (Photo.CONTENT_ITEM_TYPE.equals(row.getAsString("mimetype"))) {
                    writeFile(photoFile(contactId), row.getAsByteArray("data15"));
                    // The photo's bytes are taken out of the row, so data15 of a photo row reads
                    // as null in a data query here, unlike the real provider, which keeps the
                    // thumbnail in data15.
                    row.remove("data15");
                } else if (StructuredName.CONTENT_ITEM_TYPE.equals(row.getAsString("mimetype"))) {
                    ContentValues name = new ContentValues();
                    name.put("display_name", row.getAsString(StructuredName.DISPLAY_NAME));
                    db.update("contacts", name, "_id = ?", new String[]{contactId});
                }
                return ContentUris.withAppendedId(uri, db.insert("data", null, row));
            }
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    private String contactIdOf(String rawContactId) {
        Cursor c = db.rawQuery("SELECT contact_id FROM raw_contacts WHERE _id = ?", new String[]{rawContactId});
        try {
            c.moveToFirst();
            return c.getString(0);
        } finally {
            c.close();
        }
    }

    private File photoFile(String contactId) {
        return new File(getContext().getFilesDir(), "contact_photo_" + contactId + ".jpg");
    }

    private static void writeFile(File file, byte[] bytes) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Deletes the raw contacts that the selection finds, their data rows, and the contacts left
     * with no raw contact.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Only raw contacts can be deleted in this stub; the real Contacts Provider also deletes
        // through the contacts and data URIs.
        if (MATCHER.match(uri) != RAW_CONTACTS) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        String found = "SELECT _id FROM view_raw_contacts" + (selection == null ? "" : " WHERE " + selection);
        db.execSQL("DELETE FROM data WHERE raw_contact_id IN (" + found + ")", selectionArgs == null ? new String[0] : selectionArgs);
        int count = db.delete("raw_contacts", "_id IN (" + found + ")", selectionArgs);
        db.execSQL("DELETE FROM contacts WHERE _id NOT IN (SELECT contact_id FROM raw_contacts)");
        return count;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (MATCHER.match(uri) != PHOTO) {
            throw new FileNotFoundException(uri.toString());
        }
        File file = photoFile(uri.getPathSegments().get(1));
        if (!file.exists()) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        // Every URI gets a null type in this stub, whereas the real Contacts Provider returns the
        // MIME type of the contacts, raw contacts or data rows a URI names.
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Every update throws in this stub, while the real Contacts Provider updates contacts, raw
        // contacts and data rows.
        throw new UnsupportedOperationException("update is not served");
    }
}
