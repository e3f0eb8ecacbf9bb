/*
 * Holds one email row, and loads every email row of a contact from the contacts provider. It reads
 * the type, label and address columns into EmailRow objects and adds them to the given
 * ContactGroup.
 */
package app.contacts;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.brisaren.duplicatecontact.contactmerger.fragment.HomeFragment;

public class EmailRow {
	
	public int type;
	public String address;
	public String label;

	public EmailRow(int type, String address, String label) {
		this.type = type;
		this.address = address;
		this.label = label;
	}

	private static Cursor queryEmails(Context context, long contactId) {

		// The contact id and the email MIME type are written into the selection text itself, so no
		// selection arguments are passed.
		return context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, HomeFragment.dataColumns, ContactsContract.Data.CONTACT_ID + " = " + contactId + " AND " + ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE + "'", null, null);
	}

	public static void loadEmails(Context context, ContactGroup contact) {

		Cursor emails = queryEmails(context, contact.getId());

		// moveToFirst is false when there are no email rows; nothing is then added, and the cursor
		// is still closed below.
		if (emails.moveToFirst()) {

            // Columns 0 to 2 of dataColumns are type, label and address, so the address is
            // read from column 2 and the label from column 1.
            int typeColumn = emails.getColumnIndexOrThrow(HomeFragment.dataColumns[0]);
            int addressColumn = emails.getColumnIndexOrThrow(HomeFragment.dataColumns[2]);
            int labelColumn = emails.getColumnIndexOrThrow(HomeFragment.dataColumns[1]);
			
			do {
				// Address and label strings go through HomeFragment.orDefault with an empty-string
				// fallback.
				contact.addEmail(new EmailRow(emails.getInt(typeColumn),
						HomeFragment.orDefault(emails.getString(addressColumn), ""),
						HomeFragment.orDefault(emails.getString(labelColumn), "")));

			} while (emails.moveToNext());
		}
		emails.close();
	}
}
