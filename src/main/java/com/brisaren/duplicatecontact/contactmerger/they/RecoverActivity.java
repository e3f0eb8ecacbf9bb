package com.brisaren.duplicatecontact.contactmerger.they;

import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.util.Arrays;

import app.contacts.ExtensionFilter;
import app.contacts.FileBrowserAdapter;

/**
 * Browses external storage for vCard backups and hands the one picked to the contacts importer.
 */
public class RecoverActivity extends ListActivity {

    private File root;
    private File[] files;
    private FileBrowserAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new FileBrowserAdapter(this);
        setListAdapter(adapter);
        root = Environment.getExternalStorageDirectory();
        open(root);
    }

    /**
     * Lists the folders and .vcf files of the folder, by name; below the top folder the parent
     * follows as the last row.
     */
    private void open(File folder) {
        File[] children = folder.listFiles(new ExtensionFilter(".vcf"));
        if (children == null) {
            children = new File[0];
        }
        Arrays.sort(children);
        boolean showParent = !folder.equals(root);
        files = Arrays.copyOf(children, children.length + (showParent ? 1 : 0));
        if (showParent) {
            files[children.length] = folder.getParentFile();
        }
        adapter.setFiles(files, showParent);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        File file = files[position];
        if (file.isDirectory()) {
            open(file);
        } else {
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".provider", file);
            startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "text/x-vcard")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        }
    }
}
