/*
 * Loads every phone row from the contacts provider, groups the rows by contact id and pre-selects
 * duplicates on a background thread. A contact counts as a duplicate when another contact holds
 * all of its numbers. In each such group the contact with the most numbers is kept, the others
 * whose numbers it fully holds are selected, and every member is marked read-only. onPreExecute
 * resets state and opens a progress dialog, findDuplicates fills the contacts list, and showResult
 * hands that list to the fragment with a count message.
 */
package app.contacts;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.ContactsContract;

import com.brisaren.duplicatecontact.contactmerger.R;
import com.brisaren.duplicatecontact.contactmerger.backup.SettingsFragment;
import com.brisaren.duplicatecontact.contactmerger.fragment.HomeFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class DuplicateFinderTask extends AsyncTask<Void, Integer, Void> {

	private ArrayList<ContactGroup> contacts = null;
	private HomeFragment fragment = null;
	private boolean failed = false;
	private int duplicateCount = 0;
	private ProgressDialog progressDialog = null;

	public DuplicateFinderTask(HomeFragment fragment) {
		this.fragment = fragment;
	}

	/**
	 * Selects Data rows of the phone MIME type, ordered by the projection's third column, which
	 * the loop reads as the phone type.
	 */
	private static Cursor queryPhones(Context context) {
		return context.getContentResolver().query(
				ContactsContract.Data.CONTENT_URI,
				HomeFragment.contactProjection,
				ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'",
				null,
				HomeFragment.contactProjection[2]);
	}

	protected Void findDuplicates(Void ... n)
	{
		// contactIds maps a contact id to its group, numberIds maps each cleaned number to the ids
		// that hold it, and contacts keeps the groups in first-seen order.
		HashMap<Long, ContactGroup> contactIds = new HashMap<>();
		HashMap<String, ArrayList<Long>> numberIds = new HashMap<>();
		HashSet<ArrayList<Long>> duplicateGroups = new HashSet<>();
		HashSet<Long> duplicateContactIds = new HashSet<>();
		HashSet<Long> idsToSelect = new HashSet<>();
		int idColumn, nameColumn, typeColumn, labelColumn, numberColumn, lookupKeyColumn, accountNameColumn, accountTypeColumn;

		Cursor c = queryPhones(fragment.getActivity());

		//sort entries by type
		if (c.moveToFirst()) {
			idColumn = c.getColumnIndexOrThrow(HomeFragment.contactProjection[0]);
			nameColumn = c.getColumnIndexOrThrow(HomeFragment.contactProjection[1]);
			typeColumn = c.getColumnIndexOrThrow(HomeFragment.contactProjection[2]);
			labelColumn = c.getColumnIndexOrThrow(HomeFragment.contactProjection[3]);
			numberColumn = c.getColumnIndexOrThrow(HomeFragment.contactProjection[4]);
			lookupKeyColumn = c.getColumnIndexOrThrow(HomeFragment.contactProjection[5]);
			accountNameColumn = c.getColumnIndexOrThrow(HomeFragment.contactProjection[6]);
			accountTypeColumn = c.getColumnIndexOrThrow(HomeFragment.contactProjection[7]);
			do {
				//if doesn't exist create new
				long id = c.getLong(idColumn);
				// Cursor strings go through orDefault with an empty default before they are used
				// as values and keys.
				String name = HomeFragment.orDefault(c.getString(nameColumn), "");
				int type = c.getInt(typeColumn);
				String label = HomeFragment.orDefault(c.getString(labelColumn), "");
				String number = HomeFragment.orDefault(c.getString(numberColumn), "");
				String lookupKey = HomeFragment.orDefault(c.getString(lookupKeyColumn), "");
				String accountName = HomeFragment.orDefault(c.getString(accountNameColumn), "");
				String accountType = HomeFragment.orDefault(c.getString(accountTypeColumn), "");

				// Dashes, spaces and parentheses are stripped, so "(555) 123-4567" and "555
				// 1234567" both become "5551234567" and share one numberIds entry.
				number = number.replaceAll("-","").replaceAll(" ", "").replaceAll("\\(","").replaceAll("\\)", "");
                if (SettingsFragment.normalizeNumbers)
                    number = PhoneNormalizer.normalize(number);
				// A null accountFilter keeps every row; otherwise only rows whose name+type key
				// equals the filter are counted.
				if (SettingsFragment.accountFilter == null || SettingsFragment.accountFilter.equals(AccountTypeInfo.joinKey(accountName, accountType))) {
					if (contactIds.containsKey(id)) {
						try {
							// Later rows of the same contact add numbers to its group; an error
							// sets failed, but scanning goes on.
							contactIds.get(id).addEntry(type, label, number);
						} catch (Exception e) {
							failed = true;
							HomeFragment.errorMessage = fragment.getResources().getString(R.string.error)+" " + e + " " + Arrays.toString(e.getStackTrace());
						}
					} else {
						ContactGroup cc = new ContactGroup(id, name, type, label, number, lookupKey, HomeFragment.accounts.get(AccountTypeInfo.joinKey(accountName, accountType)));
						contactIds.put(id, cc);
						contacts.add(cc);
					}
					if (numberIds.containsKey(number)) {
						ArrayList<Long> ids = numberIds.get(number);
						// A contact listed twice for one number is stored once, so list sizes
						// count contacts, not rows.
						if (!ids.contains(id))
							ids.add(id);
					} else {
						ArrayList<Long> ids = new ArrayList<>();
						ids.add(id);
						numberIds.put(number, ids);
					}
				}
				// Progress is groups found against total rows, so contacts with several numbers
				// keep the bar below its maximum.
				publishProgress(contacts.size(), c.getCount());
			} while (c.moveToNext());
        }
		c.close();

		// For each contact, the id lists of all its numbers are intersected, leaving the contacts
		// that hold every one of its numbers. E.g. A has 1 and 2 and B has 1: B yields [A, B], A
		// yields [A], so only {A, B} becomes a group.
		for(Map.Entry<Long, ContactGroup> e : contactIds.entrySet()) {
			ArrayList<Long> duplicateIds = null;
			ContactGroup contact = e.getValue();
			
			for (String number : contact.getNumbers()) {
				if (duplicateIds == null) {
					duplicateIds = new ArrayList<>(numberIds.get(number));
				} else
					duplicateIds.retainAll(numberIds.get(number));
			}
			
			// A list of size 1 holds only the contact itself, and identical lists collapse in the
			// HashSet.
			if (duplicateIds.size() > 1)
				duplicateGroups.add(duplicateIds);
		}

		int maxNumbers;
		for (ArrayList<Long> equalIds : duplicateGroups)
		{
			// Sorting by id makes the lowest id win a tie for the most numbers.
			Collections.sort(equalIds);
			
			maxNumbers = 0;
			ContactGroup kept = null;
			for (int i = 0; i < equalIds.size(); i++) {
				ContactGroup contact = contactIds.get(equalIds.get(i));
				// In the example, A is kept with 2 numbers, and B, whose only number A holds, is
				// selected.
				if (contact.getNumbers().size() > maxNumbers) {
					kept = contact;
					maxNumbers = contact.getNumbers().size();
				}
			}
			
			for (int i = 0; i < equalIds.size(); i++)
			{
				duplicateContactIds.add(equalIds.get(i));
				// The first contact with the most numbers is kept; setting the maximum out of
				// reach makes any later tie selectable. Only a contact whose numbers the kept one
				// all holds is selected, so no number is lost.
				if (contactIds.get(equalIds.get(i)).getNumbers().size() == maxNumbers)
					/* keep the contact with most phone numbers */
					maxNumbers = Integer.MAX_VALUE;
				else if (kept.getNumbers().containsAll(contactIds.get(equalIds.get(i)).getNumbers()))
					/* select others for deletion */
					idsToSelect.add(equalIds.get(i));
			}
		}

		/* update the master list */
		for(int i = 0; i < contacts.size(); i++) {
			ContactGroup cc = contacts.get(i);
			// Selected contacts are counted for the message; every group member, kept or not, is
			// made read-only.
			if(idsToSelect.contains(cc.getId())) {
				cc.setSelected(true);
				duplicateCount++;
			}
			if(duplicateContactIds.contains(cc.getId()))
				cc.setReadOnly(true);
		}
		return null;
	}

	protected void showResult(Void n) {
		/* make sure the progress dialog is dismissed*/
		try {
			progressDialog.dismiss();
		} catch (Exception e) {}

		// The list is handed over even when failed is set, and the warning follows.
		fragment.updateList(contacts);
		fragment.showAll();

		if (failed)
			fragment.showMessage(fragment.getResources().getString(R.string.warning), HomeFragment.errorMessage);
		else
			fragment.showMessage(fragment.getResources().getString(R.string.notice), fragment.getResources().getString(R.string.found) + " " + duplicateCount + " " + fragment.getResources().getString(R.string.app_name));
	}

	protected void updateProgress(Integer ... progress) {
		if (progress.length == 2) {
			progressDialog.setProgress(progress[0]);
			progressDialog.setMax(progress[1]);
		}
	}

	@Override
	protected Void doInBackground(Void... arg0) {
		return findDuplicates(arg0);
	}

	@Override
	protected void  onPostExecute(Void n) {
		showResult(n);
	}

	@Override
	protected void onPreExecute() {
		failed = false;
		HomeFragment.errorMessage = "";
		duplicateCount = 0;
		// A fresh list is made each run, on the UI thread, before findDuplicates adds to it.
		contacts = new ArrayList<>();
        progressDialog =
                fragment.showProgress(
                        fragment.getResources().getString(R.string.loading) + "...",
                        fragment.getResources().getString(R.string.contacts));
	}

	@Override
	protected void onProgressUpdate(Integer ... progress) {
		updateProgress(progress);
	}

}
