/*
 * Writes the contacts selected in the adapter to one backup file on a background thread, then
 * reports the outcome. onPreExecute resets the result state and opens a progress dialog.
 * doInBackground runs exportContacts, which writes each contact through VCardWriter and publishes
 * progress, and onPostExecute shows either a count or the shared error text. The selected indices
 * are captured when the task is built, so later changes to the selection do not affect it.
 */
package app.contacts;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.brisaren.duplicatecontact.contactmerger.R;
import com.brisaren.duplicatecontact.contactmerger.backup.SettingsFragment;
import com.brisaren.duplicatecontact.contactmerger.fragment.HomeFragment;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

@SuppressWarnings("deprecation")
public class ExportTask extends AsyncTask<Void, Integer, Void> {

    private String exportPath = "";

    private HomeFragment fragment = null;

    private boolean failed = false;

    private int exportedCount = 0;

    private ProgressDialog progressDialog = null;

    /**
     * Full-list indices read once in the constructor; fragment.getContact is called with each one.
     */
    private ArrayList<Integer> selectedPositions = null;

    public ExportTask(HomeFragment fragment) {
        this.fragment = fragment;
        this.selectedPositions = fragment.getAdapter().getSelectedPositions();
    }

    protected Void exportContacts(Void... voids) {

        // Nothing is written when no row is selected or when SettingsFragment.saveToStorage is
        // false; the result then reports zero exported contacts.
        if (selectedPositions.size() != 0 && SettingsFragment.saveToStorage) {

            boolean save = false;
            
            FileOutputStream outputStream = null;

            try {
                
                exportPath = HomeFragment.nextBackupPath(false);

                outputStream = new FileOutputStream(exportPath, false);

                boolean writtenBefore = false;
                
                for (int i = 0; i < selectedPositions.size() ; i += 1) {

                    // writeContact's return value is passed back in on the next call, carrying
                    // whether a contact has already been written to this stream.
                    writtenBefore = VCardWriter.writeContact(fragment.getActivity(), outputStream,
                            fragment.getContact(selectedPositions.get(i)), writtenBefore);

                    // Publishes the zero-based index and the total, so for three contacts the
                    // values 0, 1 and 2 are sent with a maximum of 3.
                    publishProgress(i, selectedPositions.size());

                    exportedCount += 1;

                    save = true;
                }
                
                outputStream.close();

            } catch (Exception ex) {

                failed = true;

                // A write that throws leaves the stream open, so it is closed here.
                try {
                    if (outputStream != null)
                        outputStream.close();
                } catch (Exception ignored) {
                }

                // The error text goes through the shared static errorMessage, which showResult
                // reads back on the UI thread.
                HomeFragment.errorMessage = "Error saving " + exportPath +
                        " " + ex.getMessage() + " " + Arrays.toString(ex.getStackTrace());
            }

            if (!save && !failed) {
                failed = true;
                HomeFragment.errorMessage = "Error saving contact to delete";
            }
        }
        return null;
    }

    protected void showResult(Void result) {
        
        try {
            // A failing dismiss is ignored so that the result message is still shown.
            progressDialog.dismiss();

        } catch (Exception ignored) {
        }

        if (failed) {
            fragment.showMessage(fragment.getResources().getString(R.string.warning),
                    HomeFragment.errorMessage);

        } else {
            fragment.showMessage(fragment.getResources().getString(R.string.notice),
                    fragment.getResources().getString(R.string.exported) + " " + exportedCount + " " + fragment.getResources().getString(R.string.contacts));
        }

    }

    protected void updateProgress(Integer... progress) {

        // Only the two-value form sent by exportContacts updates the dialog.
        if (progress.length == 2) {

            progressDialog.setProgress(progress[0]);
            progressDialog.setMax(progress[1]);
        }
    }

    @Override
    protected Void doInBackground(Void... voids) {
        return exportContacts(voids);
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        showResult(aVoid);
    }

    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before the background work, so errorMessage and the count start
        // fresh for each run.
        failed = false;

        HomeFragment.errorMessage = "";

        exportedCount = 0;

        progressDialog = fragment.showProgress(fragment.getResources().getString(R.string.exporting) + "...",
                fragment.getResources().getString(R.string.contacts));
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        updateProgress(values);
    }
}
