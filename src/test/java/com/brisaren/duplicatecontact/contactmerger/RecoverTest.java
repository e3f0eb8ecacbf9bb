/*
 * Robolectric tests for the backup browser. One test writes files to external storage, then opens
 * the backup screen from MainActivity's menu and starts RecoverActivity from the import button's
 * intent. It steps into a folder and back, picks a vCard, and checks that this sends an
 * ACTION_VIEW intent with read permission on a FileProvider content URI. The other test checks
 * FileBrowserAdapter.formatSize's binary units.
 */
package com.brisaren.duplicatecontact.contactmerger;

import static com.brisaren.duplicatecontact.contactmerger.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brisaren.duplicatecontact.contactmerger.they.RecoverActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.contacts.FileBrowserAdapter;

/**
 * Recovering a backup picked in the app's file browser.
 */
@RunWith(RobolectricTestRunner.class)
public class RecoverTest {

    /**
     * Each row is read as "name | attribute", where the attribute is a size for a file and an
     * element count for a folder.
     */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.record)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.attribute)).getText());
        }
        return rows;
    }

    private static void tap(ListView list, int position) {
        // The adapter's own view is passed, so the item-click listener gets a real row.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    @Test
    public void browseAndHandABackupToTheImporter() throws IOException {
        setUp();
        File storage = Environment.getExternalStorageDirectory();
        // 1536 bytes, listed as 1.50 KB.
        Files.write(new File(storage, "0000_backup.vcf").toPath(), new byte[1536]);
        Files.write(new File(storage, "readme.txt").toPath(), new byte[1]);
        File old = new File(storage, "old");
        old.mkdir();
        Files.write(new File(old, "0001_deleted.vcf").toPath(), new byte[10]);
        Files.write(new File(old, "notes.txt").toPath(), new byte[1]);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitForMessage(null);
        shadowOf(main).clickMenuItem(R.id.action_backup);
        waitFor(() -> main.findViewById(R.id.fab_import) != null);
        main.findViewById(R.id.fab_import).performClick();
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        RecoverActivity recover = Robolectric.buildActivity(RecoverActivity.class, started).setup().get();
        ListView list = recover.getListView();

        // readme.txt is not listed, yet old counts both of its files as elements.
        assertEquals(List.of("0000_backup.vcf | 1.50 KB", "old | 2 elements"), rows(list));
        tap(list, 1);
        // Inside old, notes.txt is not listed, and the parent entry comes after the files.
        assertEquals(List.of("0001_deleted.vcf | 10 B", ".. | 0 elements"), rows(list));
        // Tapping the parent entry returns to the top level, which has two rows again.
        tap(list, 1);
        assertEquals(2, rows(list).size());

        tap(list, 0);
        Intent view = shadowOf(recover).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/x-vcard", view.getType());
        // The file is offered through the app's provider under the external path.
        assertEquals("content://com.brisaren.duplicatecontact.contactmerger.provider/external/0000_backup.vcf",
                view.getData().toString());
        // The flags are masked so that only the read grant is checked.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    @Test
    public void sizesUseBinaryUnits() {
        // The US locale makes the decimal separator a point.
        Locale.setDefault(Locale.US);
        // Below 1024 the size stays in bytes with no decimals; from 1024 up it is divided by 1024
        // for each unit and shown with two decimals, e.g. 1536 * 1024 gives 1.50 MB.
        assertEquals("1023 B", FileBrowserAdapter.formatSize(1023));
        assertEquals("1.00 KB", FileBrowserAdapter.formatSize(1024));
        assertEquals("1.50 MB", FileBrowserAdapter.formatSize(1536 * 1024));
        assertEquals("2.00 GB", FileBrowserAdapter.formatSize(2L * 1024 * 1024 * 1024));
    }
}
