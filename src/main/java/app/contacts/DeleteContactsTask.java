/*
 * Deletes the contacts selected in the home fragment's adapter on a background thread, first
 * writing them to a backup file when SettingsFragment.saveToStorage is set. onPreExecute resets
 * the shared state and opens a progress dialog. doInBackground backs up, then deletes in batches,
 * and onPostExecute closes the dialog and reports the outcome. Errors travel through the failed
 * flag and the static HomeFragment.errorMessage, and a failed backup stops every deletion.
 */
package app.contacts;

import android.app.ProgressDialog;
import android.content.ContentProviderOperation;
import android.os.AsyncTask;
import android.provider.ContactsContract;

import com.brisaren.duplicatecontact.contactmerger.R;
import com.brisaren.duplicatecontact.contactmerger.backup.SettingsFragment;
import com.brisaren.duplicatecontact.contactmerger.fragment.HomeFragment;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

public class DeleteContactsTask extends AsyncTask<Void, Integer, Void> {

	private String backupPath = "";
	private HomeFragment fragment = null;
	private boolean failed = false;
	private int deletedCount = 0;
	private ProgressDialog progressDialog = null;
	private ArrayList<Integer> selectedPositions = null; 

	
	public DeleteContactsTask(HomeFragment fragment) {
		this.fragment = fragment;
		// Positions are captured once here; each later step reads contacts through them with
		// fragment.getContact.
		selectedPositions = fragment.getAdapter().getSelectedPositions();
	}

    protected Void deleteContacts(Void ... n) {
        
		if (selectedPositions.size() != 0) {
			// For example, 25 selections give 3 batches, covering positions 0-9, 10-19 and 20-24.
			int batches = 1 + selectedPositions.size() / 10; // contacts are deleted in batches of 10
			
			if (SettingsFragment.saveToStorage) {
				/* back up the contacts before deleting them */
				boolean backedUp = false;
				FileOutputStream outStream = null;
	            try {
	            	backupPath = HomeFragment.nextBackupPath(true);
	    			outStream = new FileOutputStream(backupPath, false);
					boolean writtenBefore = false;
					for (int c = 0; c < selectedPositions.size(); c++) {
						// All contacts go to one stream, and the flag returned by each
						// writeContact call is passed into the next.
						writtenBefore = VCardWriter.writeContact(fragment.getActivity(), outStream, fragment.getContact(selectedPositions.get(c)), writtenBefore);	
						// The backup fills the first half of the bar: c/2 against a maximum of the
						// selection size.
						publishProgress(c/2, selectedPositions.size());
						backedUp = true;
					}
					outStream.close();
				} catch (Exception e) {
					// Setting failed skips the whole deletion step, so nothing is deleted without
					// its backup.
					failed = true;
					try {
						if (outStream != null)
							outStream.close();
					} catch (Exception ignored) {}
					HomeFragment.errorMessage = "Error saving " + backupPath + " " + e.getMessage() + " " + Arrays.toString(e.getStackTrace());
				}
				if (!backedUp && !failed) {
					failed = true;
					HomeFragment.errorMessage = "Error saving contact to delete";
				}
			}

			if (!failed) {
                int deleted;
				for (int b = 0; b < batches; b++) {
	                try {
	                    ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
	                    deleted = b * 10;
	                    // Each pass queues one delete of raw contacts by contact id, for positions
	                    // from b*10 up to the next multiple of 10 or the end of the selection.
	                    while (deleted >= b*10 && deleted < (b+1)*10 && deleted < selectedPositions.size()) {
	                        ops.add(ContentProviderOperation
	                                .newDelete(ContactsContract.RawContacts.CONTENT_URI)
	                                .withSelection(
	                                        ContactsContract.RawContacts.CONTACT_ID + " = ?",
	                                        new String[]{String.valueOf(fragment.getContact(selectedPositions.get(deleted)).getId())})
	                                .build());
	                        deleted++;
	                        // deletedCount rises when an operation is queued, before applyBatch
	                        // runs.
	                        deletedCount++;
	                    }
	                    fragment.getActivity().getContentResolver().applyBatch(
	                            ContactsContract.AUTHORITY, ops);
                	} catch (Exception e) {
	                    // Only the first batch error is kept in errorMessage, and later batches
	                    // are still attempted.
	                    if (!failed) {
	                        failed = true;
							HomeFragment.errorMessage = fragment.getResources().getString(R.string.error_deleting) + " " + e.getMessage() + " " + Arrays.toString(e.getStackTrace());
						}
	                }
					// Deletion fills the second half: with 10 selections, after the first batch
					// this is 10/2 + 10/2 = 10, the maximum.
					publishProgress(deletedCount / 2 + selectedPositions.size() / 2, selectedPositions.size());
                }
            }
		}
		return null;
	}

	protected void showResult(Void n) {
		/* make sure the progress dialog is dismissed*/
		try {
			// Any exception from dismiss is swallowed so the result message is still shown.
			progressDialog.dismiss();
		} catch (Exception e) {}
			
		if (failed)
			fragment.showMessage(fragment.getResources().getString(R.string.warning),
					HomeFragment.errorMessage);
		else {
			// Selected rows leave the adapter only on success; backupPath is non-empty only when a
			// backup path was chosen.
			fragment.getAdapter().removeSelected();
			fragment.showSelected();
			
			String message = fragment.getResources().getString(R.string.deleted) + " "
					+ deletedCount + " "
					+ fragment.getResources().getString(R.string.contacts);
			if (!"".equals(backupPath))
				message += " " + fragment.getResources().getString(R.string.and_saved_in) + " "
						+ backupPath;
			fragment.showMessage(fragment.getResources().getString(R.string.done),
					message);
		}
	}

	protected void updateProgress(Integer ... progress) {
		if (progress.length == 2) {
			progressDialog.setProgress(progress[0]);
			progressDialog.setMax(progress[1]);
		}
	}

	@Override
	protected Void doInBackground(Void... arg0) {
		return deleteContacts(arg0);
	}

	@Override
	protected void  onPostExecute(Void n) {
		showResult(n);
	}

	@Override
	protected void onPreExecute() {
		failed = false;
		HomeFragment.errorMessage = "";
		deletedCount = 0;
		// This runs on the UI thread before doInBackground, so the counters start at zero for each
		// run.
		progressDialog =
				fragment.showProgress(
						fragment.getResources().getString(R.string.deleting)+"...",
						selectedPositions.size()+" "+fragment.getResources().getString(R.string.contacts));
	}

	@Override
	protected void onProgressUpdate(Integer ... progress) {
		updateProgress(progress);
	}
	
}
