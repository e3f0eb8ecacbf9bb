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

	/**
	 * contactId is a long, so building the selection text by concatenation only inserts digits.
	 */
	private static Cursor queryEmails(Context context, long contactId) {

		return context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, HomeFragment.dataColumnsOrder, ContactsContract.Data.CONTACT_ID + " = " + contactId + " AND " + ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE + "'", null, null);
	}

	public static void loadEmails(Context context, ContactGroup contact) {

		Cursor emails = queryEmails(context, contact.getId());

		if (emails.moveToFirst()) {

            // Columns 0 to 2 of dataColumnsOrder are type, label and address, so the address is
            // read from column 2 and the label from column 1.
            int columnIndex1 = emails.getColumnIndexOrThrow(HomeFragment.dataColumnsOrder[0]);
            int columnIndex2 = emails.getColumnIndexOrThrow(HomeFragment.dataColumnsOrder[2]);
            int columnIndex3 = emails.getColumnIndexOrThrow(HomeFragment.dataColumnsOrder[1]);
			
			do {
				contact.addEmail(new EmailRow(emails.getInt(columnIndex1),
						HomeFragment.orDefault(emails.getString(columnIndex2), ""),
						HomeFragment.orDefault(emails.getString(columnIndex3), "")));

			} while (emails.moveToNext());
		}
		// Not closed if a read throws before reaching here.
		emails.close();
	}
}
