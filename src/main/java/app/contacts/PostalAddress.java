/*
 * Holds one postal address of a contact, and loads all of a contact's addresses from the contacts
 * provider into its ContactGroup.
 */
package app.contacts;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.brisaren.duplicatecontact.contactmerger.fragment.HomeFragment;

public class PostalAddress {
	public int type;
	public String label;
	public String value;

	public PostalAddress(int type, String value, String label) {
		this.type = type;
		this.value = value;
		this.label = label;
	}

	/**
	 * Selects Data rows for the contact id whose MIME type is structured postal, in provider
	 * order.
	 */
	private static Cursor queryAddresses(Context context, long id) {
		return context.getContentResolver().query(
				ContactsContract.Data.CONTENT_URI,
				HomeFragment.dataColumns,
				ContactsContract.Data.CONTACT_ID + " = " + id + " AND "
						+ ContactsContract.Data.MIMETYPE + " = "
						+ "'" + ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE + "'",
				null, null);
	}

	/**
	 * Adds one PostalAddress per row to the group, and adds nothing when there are no rows. Null
	 * text columns become empty strings.
	 */
	public static void loadAddresses(Context context, ContactGroup group) {
		int typeColumn, labelColumn, valueColumn;
		Cursor c = queryAddresses(context, group.getId());

		if (c.moveToFirst()) {
			typeColumn = c.getColumnIndexOrThrow(HomeFragment.dataColumns[0]);
			// dataColumns lists type, label and value, in that order.
			valueColumn = c.getColumnIndexOrThrow(HomeFragment.dataColumns[2]);
			labelColumn = c.getColumnIndexOrThrow(HomeFragment.dataColumns[1]);
			do {
				// The constructor takes value before label, swapped relative to the column order.
				group.addAddress(new PostalAddress(c.getInt(typeColumn),
						HomeFragment.orDefault(c.getString(valueColumn), ""),
						HomeFragment.orDefault(c.getString(labelColumn), "")));
			} while (c.moveToNext());
		}
		c.close();
	}
}
