/*
 * Exports the device's contacts from the accounts the user picks, plus SIM card entries, into one
 * or more zip attachments in the app's cache directory, then hands them to a mail app, one email
 * per attachment. Account names are loaded on a background thread into the parallel arrays
 * accounts and selectedAccounts, and the selection dialog edits that pair. Pressing export starts
 * a worker thread that runs writeExport. It reads SIM rows and raw contacts, builds a ContactCard
 * for each contact through the fill methods, formats it with the chosen formatter, and starts a
 * new zip whenever the 10 MB limit would be passed. When writing ends, onExportFinished and
 * onActivityResult alternate: each return from the mail app shares the next file in tempFiles,
 * until the queue is empty and the final status appears.
 */
package com.brisaren.duplicatecontact.contactmerger.backup;

import app.contacts.ContactAccount;
import app.contacts.ContactCard;
import app.contacts.ContactFormatter;
import app.contacts.CsvFormatter;
import app.contacts.InterstitialAdHelper;
import app.contacts.NetworkChecker;
import app.contacts.VCardExporter;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.ShareCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import com.brisaren.duplicatecontact.contactmerger.R;
import com.brisaren.duplicatecontact.contactmerger.helper.MyApp;
import com.brisaren.duplicatecontact.contactmerger.they.RecoverActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Fragment for the export screen. Its single onClick handles the cancel, export, account selection
 * and import buttons, and its worker thread reports back through runOnUiThread, because views may
 * only be touched on the UI thread.
 */
public class SettingsFragment extends Fragment implements View.OnClickListener {
    public static boolean normalizeNumbers = false;
    public static boolean saveToStorage = true;
    public static String accountFilter = null;
    Button exportButton;
    CheckBox includePhotosBox;
    ProgressBar progressBar;
    RadioButton csvRadio;
    RadioButton textRadio;
    TextView statusView;
    private String argument1;
    private String argument2;
    private Listener listener;
    private FloatingActionButton importButton;
    Button selectAccountsButton;
    EditText addressField;
    Button cancelButton;
    /**
     * Queue of zip files still to be emailed. openNextZip appends each new attachment, writeExport
     * drops a trailing empty one, and onExportFinished removes from the front as each file is
     * shared. It stays null until the first export, which is why onExportFinished checks for null.
     */
    LinkedList<File> tempFiles = null;
    /**
     * Accounts offered in the selection dialog, with the SIM entry at index 0. Index i here
     * matches index i in selectedAccounts.
     */
    ContactAccount[] accounts = null;
    /**
     * Set by the cancel button and polled by the worker before each SIM row, SIM card and raw
     * contact. A cancelled export closes the current zip and returns without calling
     * onExportFinished, so nothing is emailed.
     */
    boolean cancelled = false;

    int errorColor = Color.RED;

    int defaultColor = Color.BLACK;
    /**
     * Number used in the next photo entry name. It advances only when a photo stream was actually
     * opened, so the names in the zips stay consecutive.
     */
    int photoCounter = 1;
    /**
     * Checked state for each entry of accounts, all false after loading. The dialog writes it and
     * onClick reads it to build the export list.
     */
    boolean[] selectedAccounts = null;

    /**
     * Timestamp from the pattern "yyyy-MM-dd hh-mm", used in attachment and entry names. hh is the
     * 12-hour clock and the pattern has no am/pm marker.
     */
    String shortDateStamp = null;
    /**
     * Human-readable timestamp for the email subject, with an am/pm marker from the "a" pattern
     * letter.
     */
    String longDateStamp = null;


    /**
     * Request code that marks the mail chooser's result in onActivityResult, so a return from that
     * activity shares the next attachment.
     */
    static final int EMAIL_ACTIVITY_REQUEST_CODE = 641;
    /**
     * Set in writeExport to the number of selected accounts, not contacts, and shown in the final
     * status message.
     */
    int totalContacts = 0;
    /**
     * Sum of SIM rows and raw-contact rows. It is the denominator of the progress bar and appears
     * in the final status.
     */
    long totalRecords = 0;
    /**
     * Number of attachments the export produced, fixed after the last zip is closed. sendEmail
     * uses it to number the emails.
     */
    int fileCount = 0;
    NetworkChecker networkChecker=null;

	public interface Listener {
    }

    /**
     * Hides the soft keyboard using the address field's window token, so the keyboard closes when
     * any button is pressed while the address is being typed.
     */
    private void hideKeyboard() {
		((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(addressField.getWindowToken(), 0);
	}
    /**
     * Runs the account query off the UI thread because it goes through the contacts provider;
     * loadAccounts posts its own UI update when it is done.
     */
    private void startAccountLoad() {
        new Thread() {
            public void run() {
                loadAccounts();
            }
        }.start();
    }
    /**
     * Builds the list of distinct accounts that own raw contacts, sorted by account name, with the
     * SIM entry first. It replaces the accounts and selectedAccounts arrays and then shows the
     * ready status and enables the export button.
     */
    private void loadAccounts() {
        ContentResolver resolver = getActivity().getContentResolver();

        Cursor cursor = resolver.query(RawContacts.CONTENT_URI,
                new String[] {
                        RawContacts.ACCOUNT_NAME,
                        RawContacts.ACCOUNT_TYPE
                },
                null,
                null,
                RawContacts.ACCOUNT_NAME);

        int nameColumn = cursor.getColumnIndex(RawContacts.ACCOUNT_NAME);
        int typeColumn = cursor.getColumnIndex(RawContacts.ACCOUNT_TYPE);

        ArrayList<ContactAccount> accountList = new ArrayList<ContactAccount>();
        // The SIM pseudo-account is always offered at index 0, whether or not the device reports
        // any account.
        accountList.add(ContactAccount.SIM_CARD);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            String name = cursor.getString(nameColumn);
            // A raw contact with no account name is listed under the default account name string,
            // so the dialog never shows a blank entry.
            if (name == null) {
                name = getString(R.string.account_name_default);
            }
            String type = cursor.getString(typeColumn);

            ContactAccount contactAccount = new ContactAccount(name, type);
            // Every raw contact returns a row, so the same account appears many times; contains,
            // which relies on ContactAccount's equality, keeps one entry per account.
            if (!accountList.contains(contactAccount)) {
                accountList.add(contactAccount);
            }
            cursor.moveToNext();
        }
        cursor.close();

        int count = accountList.size();
        // Both arrays are created together with the same length, which keeps accounts[i] and
        // selectedAccounts[i] paired for the dialog and for onClick.
        accounts = accountList.toArray(new ContactAccount[count]);
        selectedAccounts = new boolean[count];

        // The status text and the button belong to the UI thread, so their update is posted there
        // from the loader thread.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                statusView.setText(R.string.status_ready);
                statusView.setTextColor(ContextCompat.getColor(getActivity(), R.color.gray));
                exportButton.setEnabled(true);
            }
        });
    }

    /**
     * Assembles one ContactCard for a contact id by running each fill method in turn; each method
     * runs its own provider query and adds one kind of data to the same card.
     */
    private ContactCard buildContactRecord(long id, String displayName) {
        ContactCard contactCard = new ContactCard(false);
        contactCard.fullName = displayName;

        fillName(contactCard, id, displayName);
        fillPhones(contactCard, id, displayName);
        fillEmails(contactCard, id, displayName);
        fillAddresses(contactCard, id, displayName);
        fillOrganizations(contactCard, id, displayName);
        fillWebsites(contactCard, id, displayName);
        fillEvents(contactCard, id, displayName);
        fillNotes(contactCard, id, displayName);

        return contactCard;
    }

    /**
     * Queries a data-kind content URI (phones, emails, postal addresses) for every row of one
     * contact. A null projection returns all columns, and the caller finds the columns it needs by
     * name.
     */
    private Cursor queryByContactId(Uri uri, long id) {
        String selection = Data.CONTACT_ID + "=?";
        String[] args = new String[] { Long.toString(id) };
        return getActivity().getContentResolver()
                .query(uri, null, selection, args, null);
    }

    /**
     * Builds one query for the raw contacts of every chosen account except the SIM entry, sorted
     * by account type, then name, then display name where available. It returns a cursor already
     * on its first row, or null when only the SIM entry was chosen, the query failed, or no rows
     * matched.
     */
    private Cursor queryRawContacts(List<ContactAccount> accounts) {
        Cursor cursor = null;

        StringBuilder accountSelection = new StringBuilder();
        ArrayList<String> accountArgs = new ArrayList<String>();
        for (ContactAccount a : accounts) {
            // The SIM entry is compared by identity and skipped here, because SIM records come
            // from a separate provider in writeExport.
            if (a != ContactAccount.SIM_CARD) {
                // An account with no type key matches the raw contacts stored without any account,
                // where both columns are NULL; such a clause needs no arguments.
                if (a.typeKey == null) {
                    accountSelection.append(" OR (")
                            .append(RawContacts.ACCOUNT_NAME)
                            .append(" IS NULL AND ")
                            .append(RawContacts.ACCOUNT_TYPE)
                            .append(" IS NULL)");
                } else {
                    // Each clause adds two placeholders, so accountArgs always gets exactly two
                    // values per clause, in the same order as the question marks.
                    accountSelection.append(" OR (")
                            .append(RawContacts.ACCOUNT_NAME)
                            .append("=? AND ")
                            .append(RawContacts.ACCOUNT_TYPE)
                            .append("=?)");
                    accountArgs.add(a.text);
                    accountArgs.add(a.typeKey);
                }
            }
        }
        // Every clause starts with " OR ", so deleting four characters removes the leading one.
        // For example, " OR (ACCOUNT_NAME IS NULL AND ACCOUNT_TYPE IS NULL) OR (ACCOUNT_NAME=? AND
        // ACCOUNT_TYPE=?)" loses its first " OR ". An empty builder means only the SIM entry was
        // chosen, and no query runs.
        if (accountSelection.length() > 4) {
            accountSelection.delete(0, 4);
            String selection = accountSelection.toString();

            String sort = RawContacts.ACCOUNT_TYPE
                    + "," + RawContacts.ACCOUNT_NAME;
            // DISPLAY_NAME_PRIMARY was added in Honeycomb, so older releases sort by account only.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                sort += "," + RawContacts.DISPLAY_NAME_PRIMARY;
            }

            cursor = getActivity().getContentResolver()
                    .query(RawContacts.CONTENT_URI,
                            new String[] {
                                    RawContacts.CONTACT_ID,
                                    RawContacts.ACCOUNT_NAME,
                                    RawContacts.ACCOUNT_TYPE
                            },
                            selection,
                            accountArgs.toArray(new String[accountArgs.size()]),
                            sort);
            // A cursor with no rows is closed and turned into null, so writeExport can treat "no
            // raw contacts" and "query failed" the same way.
            if (cursor != null) {
                if (!cursor.moveToFirst()) {
                    cursor.close();
                    cursor = null;
                }
            }
        }
        return cursor;
    }

    /**
     * Opens the contact's full-size photo and falls back to the thumbnail. When either stream
     * opens, the photo name is stored on the card so the formatter can refer to it. The caller
     * owns the returned stream and must close it; writePhotoEntry does that. It returns null when
     * the contact has no photo or the read fails.
     */
    @SuppressLint("InlinedApi")
    private InputStream openPhoto(ContactCard contactCard, long contactId, String displayName, String name) {
        InputStream photoStream = null;

        Uri contactUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId);
        Uri photoUri = Uri.withAppendedPath(contactUri, Contacts.Photo.DISPLAY_PHOTO);

        try {
            photoStream = this.getActivity().getContentResolver()
                    .openInputStream(photoUri);
        } catch (FileNotFoundException e1) {
            // Fall back to the thumbnail when there is no full-size photo
            try {
                photoStream = this.getActivity().getContentResolver()
                        .openInputStream(Uri.withAppendedPath(contactUri, Contacts.Photo.CONTENT_DIRECTORY));
            } catch (FileNotFoundException e2) {
                logDebug("No photo for " + displayName);
            }
        } catch (Exception e) {
            logError("Unknow error retrieving photo for " + displayName, e);
        }

        // photoName is set only when a stream exists, so a card never points at a photo entry that
        // the zip will not contain.
        if (photoStream != null) {
            contactCard.photoName = name;
        }
        return photoStream;
    }

    /**
     * Looks up the aggregated contact's display name by id. It returns an empty string when the
     * query fails or no contact has that id, so callers always get a non-null name.
     */
    private String getDisplayName(long contactId) {
        String displayName = "";
        ContentResolver resolver = getActivity().getContentResolver();
        Uri contactUri = Contacts.CONTENT_URI;
        String[] projection = new String[] { Contacts.DISPLAY_NAME };
        String selection = Contacts._ID + "=?";
        String[] args = new String[] { Long.toString(contactId) };
        Cursor nameCursor = resolver.query(contactUri, projection, selection, args, null);
        if (nameCursor == null) {
            logDebug("Cursor is null for id " + contactId);
        } else if (nameCursor.moveToFirst()) {
            displayName = nameCursor.getString(nameCursor.getColumnIndex(Contacts.DISPLAY_NAME));
            nameCursor.close();
        } else {
            logDebug("No contact found with id " + contactId);
            nameCursor.close();
        }
        return displayName;
    }

    /**
     * Resolves a string resource and shows it through setStatus, which makes it callable from the
     * worker thread.
     */
    private void showStatusResource(int resID, boolean isError) {
        setStatus(getString(resID), isError);
    }

    /**
     * Copies the structured-name parts into the card. The loop overwrites the fields on each row,
     * so when a contact has several name rows, the last one wins.
     */
    private void fillName(ContactCard contactCard, long contactId, String displayName) {
        Uri uri = Data.CONTENT_URI;
        String selection =
                Data.CONTACT_ID + "=?"
                        + " AND " + Data.MIMETYPE + "=?";
        String[] args = new String[] { Long.toString(contactId),
                StructuredName.CONTENT_ITEM_TYPE };
        Cursor cursor = getActivity().getContentResolver()
                .query(uri, null, selection, args, null);
        while (cursor.moveToNext()) {
            contactCard.title = cursor.getString(cursor.getColumnIndex(StructuredName.PREFIX));
            contactCard.firstName = cursor.getString(cursor.getColumnIndex(StructuredName.GIVEN_NAME));
            contactCard.lastName = cursor.getString(cursor.getColumnIndex(StructuredName.FAMILY_NAME));
            contactCard.middleName = cursor.getString(cursor.getColumnIndex(StructuredName.MIDDLE_NAME));
            contactCard.suffix = cursor.getString(cursor.getColumnIndex(StructuredName.SUFFIX));
        }
        cursor.close();
    }

    /**
     * Opens a chooser for an email that carries one attachment and is addressed to the typed
     * address. The result comes back to onActivityResult with EMAIL_ACTIVITY_REQUEST_CODE, which
     * continues with the next file.
     */
    private void sendEmail(Uri fileUri) {
        try {
            // The file being sent has already been removed from tempFiles, so this gives its
            // position. With fileCount 3 and two files still queued, exportedCount is 1, read as
            // "1 of 3".
            int exportedCount = fileCount - tempFiles.size();
            String subject;
            // A single attachment gets the plain subject; two or more get a subject that numbers
            // each part.
            if (fileCount >= 2) {
                subject = getString(R.string.email_subject_partial,
                        longDateStamp,
                        exportedCount,
                        fileCount);
            } else {
                subject = getString(R.string.email_subject_complete,
                        longDateStamp);
            }

            // The read-grant flag on the chooser alone may not reach the app the user picks. The
            // loop below therefore also grants read access on the file URI to every activity that
            // can handle this intent.
            Intent sendIntent = ShareCompat.IntentBuilder.from(getActivity())
                    .setType("message/rfc822")
                    .addEmailTo(addressField.getText().toString())
                    .setSubject(subject)
                    .setChooserTitle(getString(R.string.email_chooser_title,
                            exportedCount,
                            fileCount))
                    .setStream(fileUri)
                    .createChooserIntent()
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            List<ResolveInfo> resInfoList =
                    getActivity().getPackageManager()
                            .queryIntentActivities(sendIntent, 0);
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                getActivity().grantUriPermission(
                        packageName,
                        fileUri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }

            // Started for a result so that returning from the mail app moves the chain on to the
            // next attachment.
            startActivityForResult(sendIntent, EMAIL_ACTIVITY_REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            // Without any activity that handles the chooser, the chain stops here and the
            // remaining files stay in tempFiles.
            statusView.setText(R.string.status_error_no_email_app);
            statusView.setTextColor(errorColor);
        }
    }

    /**
     * Turns the cache file into a content URI through the app's FileProvider, whose authority is
     * the package name plus ".provider", so other apps can read the file.
     */
    private void shareFile(File nextFile) {
        sendEmail(FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".provider", nextFile));
    }

    /**
     * Posts progress to the UI thread. The bar shows integer percent, so record 37 of 250 gives 37
     * * 100 / 250 = 14. The long multiplication avoids int overflow for large counts.
     */
    private void updateExportProgress(final String accountName, final String contactName, final long recordCount, final long totalCount) {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                statusView.setText(
                        getActivity().getString(R.string.status_exporting, contactName, accountName, recordCount, totalCount));
                statusView.setTextColor(ContextCompat.getColor(getActivity(), R.color.gray));
                progressBar.setProgress((int) (recordCount * 100 / totalCount));
            }
        });
    }

    private static void logError(String string, Throwable throwable) {
    }

    /**
     * Posts the message to the UI thread, so the worker thread can call it. Errors use errorColor,
     * everything else the gray resource color.
     */
    private void setStatus(final String message, final boolean isError) {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                statusView.setTextColor(isError
                        ? SettingsFragment.this.errorColor
                        : ContextCompat.getColor(getActivity(), R.color.gray));
                statusView.setText(message);
            }
        });
    }
    /**
     * Locks every input while an export runs, leaving only cancel active, and resets the cancel
     * flag before the worker starts. It must be called on the UI thread because it changes views
     * directly.
     */
    private void startExport(final ArrayList<ContactAccount> accountList,
                             final int exportType, final boolean exportPhotos) {
        exportButton.setEnabled(false);
        csvRadio.setEnabled(false);
        textRadio.setEnabled(false);
        includePhotosBox.setEnabled(false);
        cancelButton.setEnabled(true);

        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        selectAccountsButton.setEnabled(false);
        addressField.setEnabled(false);

        // Cleared before the thread starts, so a cancel pressed during an earlier export does not
        // stop this one at once.
        cancelled = false;

        // writeExport blocks on provider queries and file writes, so it runs on its own thread.
        // Write failures and other errors become status messages instead of crashing the app.
        Thread exportThread = new Thread() {
            public void run() {
                try {
                    writeExport(accountList, exportType, exportPhotos);
                } catch (IOException e) {
                    showStatusResource(R.string.status_error_write, true);
                } catch (Exception e) {
                    showStatusResource(R.string.status_error_generic, true);
                } finally {
                    // Runs whether the export succeeded, failed or was cancelled, so the controls
                    // are always unlocked afterwards.
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                            cancelButton.setEnabled(false);

                            exportButton.setEnabled(true);
                            selectAccountsButton.setEnabled(true);
                            addressField.setEnabled(true);
                            csvRadio.setEnabled(true);
                            textRadio.setEnabled(true);
                            includePhotosBox.setEnabled(true);
                        }
                    });
                }
            }
        };

        exportThread.start();
    }
    /**
     * Copies the photo stream into its own ".jpg" entry in 1 KB chunks until read returns -1, then
     * closes the stream. Each photo is read exactly once, so a stream from photoMap cannot be
     * written twice.
     */
    private void writePhotoEntry(ZipOutputStream zipStream, String name, InputStream photoStream)
            throws IOException {
        zipStream.putNextEntry(new ZipEntry(name + ".jpg"));
        byte[] buffer = new byte[1024];
        int count;
        while ((count = photoStream.read(buffer)) != -1) {
            zipStream.write(buffer, 0, count);
        }
        photoStream.close();
        zipStream.closeEntry();
    }
    /**
     * Writes every buffered photo into the given zip and empties the map, so the next attachment
     * starts with no pending photos. It must run before the zip is closed, after the record entry
     * is done.
     */
    private void flushPhotos(ZipOutputStream zipStream, HashMap<String, InputStream> photoMap)
            throws IOException {
        for (String name : photoMap.keySet()) {
            InputStream photoStream = photoMap.get(name);
            writePhotoEntry(zipStream, name, photoStream);
        }
        photoMap.clear();
    }

    /**
     * Ends the records entry and adds a small entry holding the CRC-32 of the record bytes written
     * to it, as lowercase hex without leading zeros; a value of 255 is written as "ff". The
     * boolean picks the per-attachment or all-attachments file name.
     */
    private void closeChecksumEntry(ZipOutputStream zipStream, CRC32 crc, boolean isAll) throws IOException {
        zipStream.closeEntry();
        ZipEntry checksumEntry = new ZipEntry(isAll ? "checksum_crc32_all.txt" : "checksum_crc32.txt");
        zipStream.putNextEntry(checksumEntry);
        zipStream.write(Long.toHexString(crc.getValue()).getBytes());
        zipStream.closeEntry();
    }

    /**
     * Unlike queryByContactId, this goes through the generic Data table and filters on the MIME
     * type, for the kinds that have no dedicated content URI in use here.
     */
    private Cursor queryByMimeType(long id, String mimeType) {
        String selection =
                Data.CONTACT_ID + "=?"
                        + " AND " + Data.MIMETYPE + "=?";
        String[] args = new String[] { Long.toString(id), mimeType };

        ContentResolver resolver = this.getActivity().getContentResolver();
        return resolver.query(Data.CONTENT_URI,
                null, selection, args, null);
    }
    /**
     * Puts the first number of each phone type into its own field on the card and everything else
     * into the parallel phoneLabels and phoneNumbers lists. For example, three mobile numbers give
     * mobilePhone the first, and the other two go to the lists.
     */
    private void fillPhones(ContactCard contactCard, long contactId, String displayName) {
        Cursor phoneCursor = queryByContactId(Phone.CONTENT_URI, contactId);
        if (phoneCursor == null) {
            logDebug("Phone cursor is null for " + displayName);
        } else if (phoneCursor.moveToFirst()) {
            int numberColumn = phoneCursor.getColumnIndex(Phone.NUMBER);
            int typeColumn = phoneCursor.getColumnIndex(Phone.TYPE);
            int labelColumn = phoneCursor.getColumnIndex(Phone.LABEL);
            while (!phoneCursor.isAfterLast()) {
                String number = phoneCursor.getString(numberColumn);
                int type = phoneCursor.getInt(typeColumn);
                String label = phoneCursor.getString(labelColumn);
                if ((type == Phone.TYPE_ASSISTANT) && contactCard.phones.assistantPhone == null) {
                    contactCard.phones.assistantPhone = number;
                } else if ((type == Phone.TYPE_CALLBACK) && contactCard.phones.callbackPhone == null) {
                    contactCard.phones.callbackPhone = number;
                } else if ((type == Phone.TYPE_CAR) && contactCard.phones.carPhone == null) {
                    contactCard.phones.carPhone = number;
                } else if ((type == Phone.TYPE_COMPANY_MAIN) && contactCard.phones.companyMainPhone == null) {
                    contactCard.phones.companyMainPhone = number;
                } else if ((type == Phone.TYPE_FAX_HOME) && contactCard.phones.homeFax == null) {
                    contactCard.phones.homeFax = number;
                } else if ((type == Phone.TYPE_FAX_WORK) && contactCard.phones.businessFax == null) {
                    contactCard.phones.businessFax = number;
                } else if ((type == Phone.TYPE_HOME) && contactCard.phones.homePhone == null) {
                    contactCard.phones.homePhone = number;
                } else if ((type == Phone.TYPE_HOME) && contactCard.phones.homePhone2 == null) {
                    contactCard.phones.homePhone2 = number;
                } else if ((type == Phone.TYPE_ISDN) && contactCard.phones.isdnPhone == null) {
                    contactCard.phones.isdnPhone = number;
                } else if ((type == Phone.TYPE_MAIN) && contactCard.phones.primaryPhone == null) {
                    contactCard.phones.primaryPhone = number;
                } else if ((type == Phone.TYPE_MMS) && contactCard.phones.mmsPhone == null) {
                    contactCard.phones.mmsPhone = number;
                } else if ((type == Phone.TYPE_MOBILE) && contactCard.phones.mobilePhone == null) {
                    contactCard.phones.mobilePhone = number;
                } else if ((type == Phone.TYPE_OTHER) && contactCard.phones.otherPhone == null) {
                    contactCard.phones.otherPhone = number;
                } else if ((type == Phone.TYPE_OTHER_FAX) && contactCard.phones.otherFax == null) {
                    contactCard.phones.otherFax = number;
                } else if ((type == Phone.TYPE_PAGER) && contactCard.phones.pagerPhone == null) {
                    contactCard.phones.pagerPhone = number;
                } else if ((type == Phone.TYPE_RADIO) && contactCard.phones.radioPhone == null) {
                    contactCard.phones.radioPhone = number;
                } else if ((type == Phone.TYPE_TELEX) && contactCard.phones.telexPhone == null) {
                    contactCard.phones.telexPhone = number;
                } else if ((type == Phone.TYPE_TTY_TDD) && contactCard.phones.ttyPhone == null) {
                    contactCard.phones.ttyPhone = number;
                } else if ((type == Phone.TYPE_WORK) && contactCard.phones.businessPhone == null) {
                    contactCard.phones.businessPhone = number;
                } else if ((type == Phone.TYPE_WORK_MOBILE) && contactCard.phones.workMobilePhone == null) {
                    contactCard.phones.workMobilePhone = number;
                } else if ((type == Phone.TYPE_WORK_PAGER) && contactCard.phones.workPagerPhone == null) {
                    contactCard.phones.workPagerPhone = number;
                } else {
                    contactCard.phones.phoneLabels.add(label);
                    contactCard.phones.phoneNumbers.add(number);
                }
                phoneCursor.moveToNext();
            }
            phoneCursor.close();
        } else {
            logDebug("No phone numbers for " + displayName);
            phoneCursor.close();
        }
    }

    private static void logDebug(String string) {
    }
    /**
     * Writes all selected SIM and account contacts into size-limited zips. The SIM cards go first,
     * sorted by name, then raw contacts in the query's order. It keeps a running byte count per
     * attachment, a CRC per attachment and one across all of them, and the photos waiting for the
     * current attachment.
     */
    private void writeExport(ArrayList<ContactAccount> accountList, int exportType,
                             boolean includePhotos) throws IOException {
        totalRecords = 0;
        // Counts accounts, not contacts, and is shown in the final status message.
        totalContacts = accountList.size();

        // exportType: 1 = CSV, 2 = plain text
        String extension;
        if (exportType == 1) {
            extension = "csv";
        } else {
            extension = "txt";
        }

        // The chosen formatter writes both the SIM and the account records.
        ContactFormatter formatter;
        // The same formatter writes both the SIM cards and the account cards, so every attachment
        // of one export has a single format.
        if (exportType == 1) {
            formatter = new CsvFormatter();
        } else {
            formatter = new VCardExporter(getActivity());
        }

        Date now = new Date();
        // Both stamps come from the same Date, so the file names and the email subject show the
        // same moment. Locale.US keeps month names and digits fixed whatever the device language.
        SimpleDateFormat shortFormat = new SimpleDateFormat("yyyy-MM-dd hh-mm", Locale.US);
        shortDateStamp = shortFormat.format(now);
        SimpleDateFormat longFormat = new SimpleDateFormat("MMM dd, yyyy hh:mma", Locale.US);
        longDateStamp = longFormat.format(now);

        // A new queue per export, so files from an earlier run are never shared again.
        tempFiles = new LinkedList<File>();
        // Photos for the current attachment wait here until it is closed. flushPhotos then writes
        // them after the records and checksum entries of the same zip.
        HashMap<String, InputStream> photoMap = new HashMap<String, InputStream>();

        // The first attachment is opened before any data is read, so tempFiles always has at least
        // one entry from here on.
        ZipOutputStream zipStream = openNextZip(extension);
        CRC32 totalCheck = new CRC32();
        CRC32 checksum = new CRC32();
        // Photo numbering restarts at 1 for each export.
        photoCounter = 1;

        Cursor simCursor = null;
        if (accountList.contains(ContactAccount.SIM_CARD)) {
            simCursor = getActivity().getContentResolver().query(Uri.parse("content://icc/adn"), null, null, null, null);
            if (simCursor != null) {
                if (!simCursor.moveToFirst()) {
                    logDebug("No contacts on SIM card");
                    simCursor.close();
                    simCursor = null;
                }
            }
        }

        ContactCard currentCard;
        Cursor rawCursor = queryRawContacts(accountList);
        // Only when both sources give nothing does the export stop with a read error; either one
        // alone is enough to continue.
        if ((rawCursor == null) && (simCursor == null)) {
            logDebug("Cursor for raw contacts is null");
            showStatusResource(R.string.status_error_read, true);
        } else {
            if (rawCursor != null) {
                // Both counts are added before any record is written, so the progress bar has its
                // full denominator from the first update.
                totalRecords += rawCursor.getCount();
            }
            if (simCursor != null) {
                totalRecords += simCursor.getCount();
            }
            // Both cursors were non-empty when kept, so this branch is reached only if getCount
            // reports zero for the cursors that remain.
            if (totalRecords == 0) {
                logDebug("No contacts to export");
                showStatusResource(R.string.status_error_empty, true);
                rawCursor.close();
            } else {
                long recordCount = 0;
                // size of the data written to the current attachment
                long currentTotal = 0;
                // records written to the current attachment
                int contactCount = 0;
                // records written overall
                int formattedCount = 0;

                // SIM rows are grouped by name before writing: simCards maps each name to one
                // card, and simList keeps the names so they can be sorted.
                ArrayList<String> simList = new ArrayList<String>();
                HashMap<String, ContactCard> simCards = new HashMap<String, ContactCard>();

                if (simCursor != null) {
                    try {
                        int nameColumn = simCursor.getColumnIndex("name");
                        int numberColumn = simCursor.getColumnIndex("number");


                        logDebug("Found " + simCursor.getCount() + " SIM contacts");

                        while (!simCursor.isAfterLast()) {
                            if (!cancelled) {
                                String name = simCursor.getString(nameColumn);
                                if (name != null) {
                                    // The pipe character is removed from SIM names before they are
                                    // grouped or formatted.
                                    name = name.replace("|", "");
                                }
                                String number = simCursor.getString(numberColumn);
                                if (number != null) {
                                    // Every non-digit is removed, so "+1 (555) 010-0199" becomes
                                    // "15550100199".
                                    number = number.replaceAll("\\D", "");
                                    number = number.replaceAll("&", "");
                                }

                                // Every SIM row moves the progress on, including rows skipped
                                // below for a missing name or number.
                                recordCount++;
                                updateExportProgress(
                                        ContactAccount.SIM_CARD.text,
                                        name,
                                        recordCount,
                                        totalRecords);

                                // Rows need both a non-blank name and a non-blank number. Names
                                // are trimmed before use as keys, so "Ann" and "Ann " end up on
                                // the same card.
                                if ((name != null) && (name.trim().length() != 0)
                                        && (number != null) && (number.trim().length() != 0)) {
                                    name = name.trim();
                                    number = number.trim();

                                    // Two SIM rows with the same name become one card with two
                                    // numbers, each labelled "SIM".
                                    ContactCard simCard = simCards.get(name);
                                    if (simCard == null) {
                                        simCard = new ContactCard(true);
                                        simCard.fullName = name;
                                        simList.add(name);
                                        simCards.put(name, simCard);
                                    }
                                    simCard.phones.phoneNumbers.add(number);
                                    simCard.phones.phoneLabels.add("SIM");
                                }
                                simCursor.moveToNext();
                            } else {
                                // On cancel the zip is closed and the method returns; the finally
                                // block below still closes the SIM cursor, and no files are
                                // shared.
                                showStatusResource(R.string.status_cancelled, false);
                                zipStream.close();
                                if (rawCursor != null) {
                                    rawCursor.close();
                                }
                                return;
                            }
                        }

                        // String's natural order, which is case-sensitive, so uppercase initials
                        // sort before lowercase ones.
                        Collections.sort(simList);
                        for (String simName : simList) {
                            currentCard = simCards.get(simName);

                            if (!cancelled) {
                                // The formatter gets this record's position in the current
                                // attachment and its overall position; a position of 0 marks the
                                // first record of an attachment.
                                byte[] formatted = formatter.export(currentCard, contactCount, formattedCount);

                                long newTotal = formatted.length + currentTotal;
                                // attachments are limited to 10 MB
                                if (formatted.length > 10485760L) {
                                    // A card larger than the limit on its own goes into an
                                    // attachment by itself. The current zip is finished with its
                                    // checksum and photos, a new zip gets just this card and its
                                    // checksum, and then a third zip is opened for the cards that
                                    // follow.
                                    closeChecksumEntry(zipStream, checksum, false);
                                    flushPhotos(zipStream, photoMap);
                                    zipStream.close();

                                    // openNextZip adds the new file to tempFiles and opens its
                                    // records entry, so writing can go straight on.
                                    zipStream = openNextZip(extension);

                                    checksum = new CRC32();
                                    // The record that opens an attachment is formatted as its first.
                                    formatted = formatter.export(currentCard, 0, formattedCount);
                                    zipStream.write(formatted);
                                    checksum.update(formatted);
                                    totalCheck.update(formatted);

                                    closeChecksumEntry(zipStream, checksum, false);
                                    zipStream.close();

                                    // The attachment that follows starts empty, which is why the
                                    // count and size reset to 0 here.
                                    zipStream = openNextZip(extension);
                                    checksum = new CRC32();
                                    currentTotal = 0;
                                    contactCount = 0;
                                } else if (newTotal > 10485760L) {
                                    closeChecksumEntry(zipStream, checksum, false);
                                    flushPhotos(zipStream, photoMap);
                                    zipStream.close();

                                    zipStream = openNextZip(extension);

                                    checksum = new CRC32();
                                    formatted = formatter.export(currentCard, 0, formattedCount);
                                    zipStream.write(formatted);
                                    checksum.update(formatted);
                                    totalCheck.update(formatted);
                                    // The new attachment already holds this card, so its size
                                    // starts at the card's length and the count at 1.
                                    currentTotal = formatted.length;
                                    contactCount = 1;
                                } else {
                                    zipStream.write(formatted);
                                    checksum.update(formatted);
                                    totalCheck.update(formatted);
                                    currentTotal = newTotal;
                                    contactCount++;
                                }
                                // formattedCount counts every card written, across attachments; it
                                // is not reset when a new zip starts.
                                formattedCount++;
                            } else {
                                showStatusResource(R.string.status_cancelled, false);
                                zipStream.close();
                                if (rawCursor != null) {
                                    rawCursor.close();
                                }
                                return;
                            }
                        }
                    } finally {
                        // The finally block closes the SIM cursor whether the loop ends, is
                        // cancelled or throws.
                        simCursor.close();
                    }
                }

                // The progress numerator restarts for the account contacts, while totalRecords
                // still includes the SIM rows.
                recordCount = 0;
                if (rawCursor != null) {
                    int contactIdColumn = rawCursor.getColumnIndex(RawContacts.CONTACT_ID);
                    int accountNameColumn = rawCursor.getColumnIndex(RawContacts.ACCOUNT_NAME);

                    // The raw cursor is on its first row already, so the loop reads it before it
                    // moves. Each raw contact gives one card, so a contact linked to several
                    // selected accounts is exported once for each of them.
                    while (!rawCursor.isAfterLast()) {
                        if (!cancelled) {
                            long id = rawCursor.getLong(contactIdColumn);
                            String accountName = rawCursor.getString(accountNameColumn);

                            // Returns an empty string rather than null when the contact cannot be
                            // found, so the progress text and fill methods always get a name.
                            String displayName = getDisplayName(id);

                            recordCount++;
                            updateExportProgress(
                                    accountName,
                                    displayName,
                                    recordCount,
                                    totalRecords);

                            currentCard = buildContactRecord(id, displayName);

                            // photoName stays empty unless photos were requested; the value is
                            // used only when photoStream is not null.
                            String photoName = "";
                            InputStream photoStream = null;
                            if (includePhotos) {
                                // The counter is zero-padded to three digits: 1 gives "Photo_001"
                                // and 1000 gives "Photo_1000".
                                photoName = "Photo_" + new DecimalFormat("000").format(photoCounter);
                                photoStream = openPhoto(currentCard, id, displayName, photoName);
                                if (photoStream != null) {
                                    photoCounter++;
                                }
                            }

                            // Formatted after openPhoto, because openPhoto sets the card's photo
                            // name when a photo exists.
                            byte[] exportRecord = formatter.export(currentCard, contactCount, formattedCount);
                            long newSize = exportRecord.length;
                            if (photoStream != null) {
                                // The photo counts toward the attachment size as the byte count
                                // photoStream.available() reports, since the photo is written to
                                // the same zip.
                                newSize += photoStream.available();
                            }

                            // A card plus photo over the limit gets an attachment of its own:
                            // record, checksum and photo are written, and that zip is closed at
                            // once. Nothing goes into photoMap, so the photo is written exactly
                            // once.
                            if (newSize > 10485760L) {
                                closeChecksumEntry(zipStream, checksum, false);
                                flushPhotos(zipStream, photoMap);
                                zipStream.close();

                                zipStream = openNextZip(extension);

                                checksum = new CRC32();

                                // The record that opens an attachment is formatted as its first.
                                exportRecord = formatter.export(currentCard, 0, formattedCount);
                                zipStream.write(exportRecord);
                                checksum.update(exportRecord);
                                totalCheck.update(exportRecord);

                                closeChecksumEntry(zipStream, checksum, false);

                                // The photo is written directly instead of through photoMap,
                                // because this zip closes on the next step.
                                if (photoStream != null) {
                                    writePhotoEntry(zipStream, photoName, photoStream);
                                }

                                zipStream.close();

                                zipStream = openNextZip(extension);
                                checksum = new CRC32();
                                currentTotal = 0;
                                contactCount = 0;
                            } else if ((currentTotal + newSize) > 10485760L) {
                                closeChecksumEntry(zipStream, checksum, false);
                                flushPhotos(zipStream, photoMap);
                                zipStream.close();

                                zipStream = openNextZip(extension);

                                checksum = new CRC32();
                                // Formatting again as the first record can change the record's
                                // length, so the size swaps the old length for the new one and
                                // keeps the photo bytes.
                                newSize -= exportRecord.length;
                                exportRecord = formatter.export(currentCard, 0, formattedCount);
                                newSize += exportRecord.length;
                                zipStream.write(exportRecord);
                                checksum.update(exportRecord);
                                totalCheck.update(exportRecord);
                                currentTotal = newSize;
                                contactCount = 1;
                                if (photoStream != null) {
                                    photoMap.put(photoName, photoStream);
                                }
                            } else {
                                zipStream.write(exportRecord);
                                checksum.update(exportRecord);
                                totalCheck.update(exportRecord);
                                if (photoStream != null) {
                                    photoMap.put(photoName, photoStream);
                                }
                                // The size includes the photo bytes, so one attachment's records
                                // and photos together stay within the limit.
                                currentTotal += newSize;
                                contactCount++;
                            }
                            formattedCount++;
                            rawCursor.moveToNext();
                        } else {
                            showStatusResource(R.string.status_cancelled, false);
                            zipStream.close();
                            rawCursor.close();
                            return;
                        }
                    }
                    rawCursor.close();
                }

                // Zero bytes means the last zip opened has received no record, as after an
                // oversized card or when every SIM row was skipped. It is dropped from the queue,
                // so it is finished and closed below but never emailed.
                if (currentTotal == 0) {
                    tempFiles.removeLast();
                }
                // Fixed here, after the trailing file may have been dropped; sendEmail and the
                // final status use this count.
                fileCount = tempFiles.size();

                // The last attachment is finished in the same order as the others: checksum entry
                // first, then its buffered photos.
                closeChecksumEntry(zipStream, checksum, false);
                flushPhotos(zipStream, photoMap);
                // When there are several attachments, the last one also holds the CRC of every
                // record byte written in the whole export.
                if (fileCount > 1) {
                    closeChecksumEntry(zipStream, totalCheck, true);
                }
                zipStream.close();

                // Starts the sharing chain on the UI thread, because sharing launches an activity
                // and updates views.
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        onExportFinished();
                    }
                });

                if (rawCursor != null) {
                    rawCursor.close();
                }
            }
        }
    }


    /**
     * Creates the next attachment in the cache directory and opens its records entry, which
     * carries the same base name and the export's extension. The first file uses the plain name
     * pattern; later ones pass their number, so the second file gets 2.
     */
    private ZipOutputStream openNextZip(String extension) throws IOException {
        String baseFileName;
        // tempFiles.size() is the number of files opened so far. The count is taken before this
        // file is added, so it gives 0 for the first one and size plus one as the new file's
        // number.
        if (tempFiles.size() == 0) {
            baseFileName = getString(R.string.attachment_filename_first,
                    shortDateStamp);
        } else {
            baseFileName = getActivity().getString(R.string.attachment_filename_additional,
                    shortDateStamp,
                    (tempFiles.size() + 1));
        }

        File mediaStorageDir = getActivity().getCacheDir();
        File tempFile = new File(mediaStorageDir, baseFileName + ".zip");
        // A file with this name from an earlier export in the same minute is deleted, and a fresh
        // one is written.
        if (tempFile.exists()) {
            tempFile.delete();
        }
        logDebug("Created new cache file: " + tempFile.getName());

        // Added before the stream opens, so writeExport's final check and onExportFinished see
        // every attachment in the order it was created.
        tempFiles.add(tempFile);

        FileOutputStream fileStream = new FileOutputStream(tempFile);
        ZipOutputStream zipStream = new ZipOutputStream(fileStream);
        // The records entry stays open; writeExport writes into it and closeChecksumEntry closes
        // it.
        zipStream.putNextEntry(new ZipEntry(baseFileName + "." + extension));
        return zipStream;
    }

    /**
     * Adds one EmailEntry per email row, in cursor order, with its address, display name, type and
     * custom label; unlike phones, emails get no special fields.
     */
    private void fillEmails(ContactCard contactCard, long contactId, String displayName) {
        Cursor emailCursor = queryByContactId(Email.CONTENT_URI, contactId);
        if (emailCursor == null) {
            logDebug("Email cursor is null for " + displayName);
        } else if (emailCursor.moveToFirst()) {
            int valueColumn = emailCursor.getColumnIndex(Email.DATA);
            int displayNameColumn = emailCursor.getColumnIndex(Email.DISPLAY_NAME);
            int typeColumn = emailCursor.getColumnIndex(Email.TYPE);
            int labelColumn = emailCursor.getColumnIndex(Email.LABEL);
            while (!emailCursor.isAfterLast()) {
                ContactCard.EmailEntry entry = new ContactCard.EmailEntry();
                entry.address = emailCursor.getString(valueColumn);
                entry.displayName = emailCursor.getString(displayNameColumn);
                entry.type = emailCursor.getInt(typeColumn);
                entry.label = emailCursor.getString(labelColumn);
                contactCard.emails.add(entry);
                emailCursor.moveToNext();
            }
            emailCursor.close();
        } else {
            logDebug("No email addresses for " + displayName);
            emailCursor.close();
        }
    }

    /**
     * Builds one PostalAddressEntry per row with structured and formatted fields. The first home,
     * work and other address go into dedicated fields; further addresses, and any other type, go
     * to the addresses list.
     */
    private void fillAddresses(ContactCard contactCard, long contactId, String displayName) {
        Cursor addressCursor = queryByContactId(StructuredPostal.CONTENT_URI, contactId);
        if (addressCursor == null) {
            logDebug("Address cursor is null for " + displayName);
        } else if (addressCursor.moveToFirst()) {
            int formattedColumn = addressCursor.getColumnIndex(StructuredPostal.FORMATTED_ADDRESS);
            int typeColumn = addressCursor.getColumnIndex(StructuredPostal.TYPE);
            int streetColumn = addressCursor.getColumnIndex(StructuredPostal.STREET);
            int poBoxColumn = addressCursor.getColumnIndex(StructuredPostal.POBOX);
            int neighborhoodColumn = addressCursor.getColumnIndex(StructuredPostal.NEIGHBORHOOD);
            int cityColumn = addressCursor.getColumnIndex(StructuredPostal.CITY);
            int regionColumn = addressCursor.getColumnIndex(StructuredPostal.REGION);
            int postalCodeColumn = addressCursor.getColumnIndex(StructuredPostal.POSTCODE);
            int countryColumn = addressCursor.getColumnIndex(StructuredPostal.COUNTRY);
            while (!addressCursor.isAfterLast()) {
                int type = addressCursor.getInt(typeColumn);
                ContactCard.PostalAddressEntry entry = new ContactCard.PostalAddressEntry();
                entry.formattedAddress = addressCursor.getString(formattedColumn);
                entry.street = addressCursor.getString(streetColumn);
                entry.poBox = addressCursor.getString(poBoxColumn);
                entry.subRegion = addressCursor.getString(neighborhoodColumn);
                entry.city = addressCursor.getString(cityColumn);
                entry.state = addressCursor.getString(regionColumn);
                entry.postalCode = addressCursor.getString(postalCodeColumn);
                entry.country = addressCursor.getString(countryColumn);
                if ((type == StructuredPostal.TYPE_HOME) && contactCard.homeAddress == null) {
                    contactCard.homeAddress = entry;
                } else if ((type == StructuredPostal.TYPE_WORK) && contactCard.businessAddress == null) {
                    contactCard.businessAddress = entry;
                } else if ((type == StructuredPostal.TYPE_OTHER) && contactCard.otherAddress == null) {
                    contactCard.otherAddress = entry;
                } else {
                    contactCard.addresses.add(entry);
                }
                addressCursor.moveToNext();
            }
            addressCursor.close();
        } else {
            logDebug("No addresses for " + displayName);
            addressCursor.close();
        }
    }

    /**
     * Reads organization rows by MIME type. The first work-type entry becomes the card's main
     * organization, and every other entry, including a second work one, goes to the organizations
     * list.
     */
    private void fillOrganizations(ContactCard contactCard, long contactId, String displayName) {
        Cursor orgCursor = queryByMimeType(contactId,
                Organization.CONTENT_ITEM_TYPE);
        if (orgCursor == null) {
            logDebug("Organization cursor is null for " + displayName);
        } else if (orgCursor.moveToFirst()) {
            int typeColumn = orgCursor.getColumnIndex(Organization.TYPE);
            int nameColumn = orgCursor.getColumnIndex(Organization.DATA);
            int titleColumn = orgCursor.getColumnIndex(Organization.TITLE);
            int departmentColumn = orgCursor.getColumnIndex(Organization.DEPARTMENT);
            int jobDescriptionColumn = orgCursor.getColumnIndex(Organization.JOB_DESCRIPTION);
            int officeLocationColumn = orgCursor.getColumnIndex(Organization.OFFICE_LOCATION);
            while (!orgCursor.isAfterLast()) {
                ContactCard.OrganizationEntry entry = new ContactCard.OrganizationEntry();
                entry.company = orgCursor.getString(nameColumn);
                entry.jobTitle = orgCursor.getString(titleColumn);
                entry.department = orgCursor.getString(departmentColumn);
                entry.jobDescription = orgCursor.getString(jobDescriptionColumn);
                entry.location = orgCursor.getString(officeLocationColumn);

                int type = orgCursor.getInt(typeColumn);
                if ((type == Organization.TYPE_WORK) && contactCard.organization == null) {
                    contactCard.organization = entry;
                } else {
                    contactCard.organizations.add(entry);
                }
                orgCursor.moveToNext();
            }
            orgCursor.close();
        } else {
            logDebug("No organizations for " + displayName);
            orgCursor.close();
        }
    }

    /**
     * Joins every non-empty note into the card's notes with a newline between them, so notes "a"
     * and "b" become "a\nb". Empty or null notes are skipped.
     */
    private void fillNotes(ContactCard contactCard, long contactId, String displayName) {
        Cursor noteCursor = queryByMimeType(contactId, Note.CONTENT_ITEM_TYPE);
        if (noteCursor == null) {
            logDebug("Note cursor is null for " + displayName);
        } else if (noteCursor.moveToFirst()) {
            int noteColumn = noteCursor.getColumnIndex(Note.NOTE);
            while (!noteCursor.isAfterLast()) {
                String theNote = noteCursor.getString(noteColumn);
                if ((theNote != null) && (theNote.length() > 0)) {
                    // The first note replaces a null or empty value; later notes are appended
                    // after a newline.
                    if ((contactCard.notes == null) || (contactCard.notes.length() == 0)) {
                        contactCard.notes = theNote;
                    } else {
                        contactCard.notes += "\n";
                        contactCard.notes += theNote;
                    }
                }
                noteCursor.moveToNext();
            }
            noteCursor.close();
        } else {
            logDebug("No notes for " + displayName);
            noteCursor.close();
        }
    }

    /**
     * Adds every website URL row of the contact to webPages, in cursor order.
     */
    private void fillWebsites(ContactCard contactCard, long contactId, String displayName) {
        Cursor websiteCursor = queryByMimeType(contactId, Website.CONTENT_ITEM_TYPE);
        if (websiteCursor == null) {
            logDebug("Website cursor is null for " + displayName);
        } else if (websiteCursor.moveToFirst()) {
            int urlColumn = websiteCursor.getColumnIndex(Website.URL);
            while (!websiteCursor.isAfterLast()) {
                contactCard.webPages.add(websiteCursor.getString(urlColumn));
                websiteCursor.moveToNext();
            }
            websiteCursor.close();
        } else {
            logDebug("No websites for " + displayName);
            websiteCursor.close();
        }
    }

    /**
     * Birthday and anniversary have their own fields, which later rows of the same type overwrite.
     * Every other event goes to the parallel events and eventLabels lists.
     */
    private void fillEvents(ContactCard contactCard, long contactId, String displayName) {
        Cursor eventCursor = queryByMimeType(contactId, Event.CONTENT_ITEM_TYPE);
        if (eventCursor == null) {
            logDebug("Event cursor is null for " + displayName);
        } else if (eventCursor.moveToFirst()) {
            int startDateColumn = eventCursor.getColumnIndex(Event.START_DATE);
            int typeColumn = eventCursor.getColumnIndex(Event.TYPE);
            while (!eventCursor.isAfterLast()) {
                int type = eventCursor.getInt(typeColumn);
                // The label comes from the platform's localized name for the event type, not from
                // a custom label column.
                String label = getString(Event.getTypeResource(type));
                String startDate = eventCursor.getString(startDateColumn);
                if (type == Event.TYPE_BIRTHDAY) {
                    contactCard.birthday = startDate;
                } else if (type == Event.TYPE_ANNIVERSARY) {
                    contactCard.anniversary = startDate;
                } else {
                    contactCard.events.add(startDate);
                    contactCard.eventLabels.add(label);
                }

                eventCursor.moveToNext();
            }
            eventCursor.close();
        } else {
            logDebug("No events for " + displayName);
            eventCursor.close();
        }
    }

    /**
     * Shares the next attachment, or shows the final counts once every file has been sent. It runs
     * once after writing ends and again each time the mail app returns, which walks the queue one
     * file at a time.
     */
    public void onExportFinished() {
        if (tempFiles != null) {
            // An empty queue means every file was handed off, or no attachment held data, in which
            // case fileCount is 0.
            if (tempFiles.isEmpty()) {
                statusView.setText(getString(R.string.status_done,
                        totalRecords, totalContacts, fileCount));
                statusView.setTextColor(ContextCompat.getColor(getActivity(), R.color.gray));
            } else {
                shareFile(tempFiles.removeFirst());
            }
        }
    }


    /**
     * Wires the layout's views and buttons to this fragment, then tries to show an ad and starts
     * loading accounts in the background.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.activity_main, container, false);
        selectAccountsButton = view.findViewById(R.id.action_select_accounts);
        addressField = view.findViewById(R.id.address);
        csvRadio = view.findViewById(R.id.radioButtonCsv);
        textRadio = view.findViewById(R.id.radioButtonText);
        includePhotosBox = view.findViewById(R.id.include_photos);

        progressBar = view.findViewById(R.id.progress);
        statusView = view.findViewById(R.id.status);
        cancelButton = view.findViewById(R.id.action_cancel);
        exportButton = view.findViewById(R.id.action_export);
        importButton= view.findViewById(R.id.fab_import);
        cancelButton.setOnClickListener(this);
        exportButton.setOnClickListener(this);
        selectAccountsButton.setOnClickListener(this);
        importButton.setOnClickListener(this);
        networkChecker=new NetworkChecker(getActivity());
        showInterstitialAd();
        // Accounts load after all views are found, because loadAccounts updates the status view
        // and the export button when it is done.
        startAccountLoad();
        return view;
    }


    /**
     * Runs only when the device is online and the app config allows backup ads. It keeps a single
     * helper on the app instance, creates it once, starts a load when none is loaded or loading,
     * and shows it once loaded. Any exception is ignored, so ad problems never affect the export.
     */
    public void showInterstitialAd() {
        if (networkChecker.isOnline()) {
            if (MyApp.instance.config.showBackupAds) {
                try {
                    // The helper is kept on the application object, so it and its loaded ad are
                    // shared across this fragment's instances.
                    if (MyApp.getInstance(getActivity()).interstitialAd == null) {
                        MyApp.getInstance(getActivity()).interstitialAd = new InterstitialAdHelper(getActivity());
                        MyApp.getInstance(getActivity()).interstitialAd.setAdUnitId(getString(R.string.inter_ad));
                    }
                    // A helper that is still loading does nothing this time; the ad appears on a
                    // later call once it has loaded.
                    if (MyApp.getInstance(getActivity()).interstitialAd != null && !MyApp.getInstance(getActivity()).interstitialAd.isLoaded() && !MyApp.getInstance(getActivity()).interstitialAd.isLoading()) {
                        MyApp.getInstance(getActivity()).interstitialAd.loadAd(MyApp.getInstance(getActivity()).adRequest);
                    } else if (MyApp.getInstance(getActivity()).interstitialAd.isLoaded()) {
                        MyApp.getInstance(getActivity()).interstitialAd.show();
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Only the chooser's request code moves the email chain on; other codes, such as the import
     * screen's, go to the default handling.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case EMAIL_ACTIVITY_REQUEST_CODE: {
                logDebug("Returned from email app");
                // Whatever result the mail app returns, the next attachment is offered, so one
                // file does not stop the chain.
                onExportFinished();
                showInterstitialAd();
                break;
            }
            default: {
                super.onActivityResult(requestCode, resultCode, data);
                break;
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Reads the two optional string arguments passed when the fragment was created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            argument1 = getArguments().getString("param1");
            argument2 = getArguments().getString("param2");
        }
    }

    /**
     * Handles the fragment's four buttons by comparing the clicked view with the stored fields.
     * Each branch hides the keyboard first, except the import branch.
     */
    @Override
    public void onClick(View clickedView) {
        if (clickedView == cancelButton) {
            hideKeyboard();
            // The flag only takes effect when the worker next checks it, between records.
            cancelled = true;
        } else if (clickedView == exportButton) {
            hideKeyboard();
            ArrayList<ContactAccount> chosenList = new ArrayList<ContactAccount>();
            // Gathers the ticked accounts by index, relying on accounts and selectedAccounts being
            // the same length and order.
            for (int i = 0; i < accounts.length; i++) {
                if (selectedAccounts[i]) {
                    chosenList.add(accounts[i]);
                }
            }

            if (chosenList.isEmpty()) {
                statusView.setText(R.string.status_error_no_accounts);
                statusView.setTextColor(errorColor);
            } else {
                String address = addressField.getText().toString();
                // Export needs at least one account and a non-empty address; the address is not
                // otherwise validated here.
                if ((address == null) || (address.length() == 0)) {
                    statusView.setText(R.string.status_error_no_destination);
                    statusView.setTextColor(errorColor);
                } else {
                    // 1 = CSV, 2 = plain text
                    int exportType;
                    if (csvRadio.isChecked()) {
                        exportType = 1;
                    } else {
                        exportType = 2;
                    }
                    startExport(chosenList, exportType, includePhotosBox.isChecked());
                }
            }
        } else if (clickedView == selectAccountsButton) {
            hideKeyboard();

            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.MyDialogTheme));
            builder.setTitle(R.string.action_select_accounts);
            // The dialog writes each tick straight into selectedAccounts, so the choice is kept
            // after OK without any extra step, and it is shown again when the dialog reopens.
            builder.setMultiChoiceItems(accounts, selectedAccounts,
                    new DialogInterface.OnMultiChoiceClickListener() {
                        public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                            selectedAccounts[which] = isChecked;
                        }
                    }
            )
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
        else if (clickedView == importButton) {
            // Opens the recovery screen with request code 2, which onActivityResult passes to the
            // default handling.
            startActivityForResult(new Intent(getActivity(), RecoverActivity.class), 2);
        }
    }

}
