/*
 * Lists a folder's files for a browser screen, showing an icon, the name, and either a child count
 * or a readable size on each row. setFiles must be called before rows are drawn. When showParent
 * is set, the last array slot is shown as the parent entry "..". formatSize turns byte counts into
 * B, KB, MB or GB text.
 */
package app.contacts;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brisaren.duplicatecontact.contactmerger.R;

import java.io.File;
import java.util.Locale;

@SuppressWarnings({"unused", "all"})
public class FileBrowserAdapter extends BaseAdapter {

    private final Context context;

    private File[] files = null;

    private File currentFile = null;

    private boolean showParent = false;

    public FileBrowserAdapter(Context context) {
        this.context = context;
    }

    // 1536 bytes gives 1536 / 1024 = 1.5, printed as "1.50 KB"; the default locale decides the
    // decimal separator.
    static public String formatSize(long size) {

        if (size < 1024) {
            return size + " B";

        } else if (size < (1024 * 1024)) {
            return String.format(Locale.getDefault(), "%.2f KB", size / 1024f);

        } else if (size < (1024 * 1024 * 1024)) {
            return String.format(Locale.getDefault(), "%.2f MB", size / 1024f / 1024f);

        } else {
            return String.format(Locale.getDefault(), "%.2f GB", size / 1024f / 1024f / 1024f);
        }
    }

    public void setFiles(File[] files, boolean showParent) {
        // The array is cloned, so later changes to the caller's array do not show here; a null
        // array throws NullPointerException.
        this.files = files.clone();
        this.showParent = showParent;
    }

    @Override
    public int getCount() {
        // Returns 0 until setFiles has been called.
        return (this.files == null) ? 0 : this.files.length;
    }

    @Override
    public Object getItem(int position) {
        return this.files[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {

            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with a null parent, so layout parameters from the row XML root are not
            // applied.
            convertView = inflater.inflate(R.layout.file_row, null);
        }

        ImageView name = convertView.findViewById(R.id.name);
        TextView record = convertView.findViewById(R.id.record);
        TextView attribute = convertView.findViewById(R.id.attribute);

        // The font is loaded from assets again for every row drawn.
        Typeface typeface = Typeface.createFromAsset(this.context.getAssets(), "fonts/arap_ori_Italic.ttf");
        attribute.setTypeface(typeface);

        // The last row stands for the parent folder when showParent is set.
        if (position == this.files.length - 1 && this.showParent) {

            name.setImageResource(R.drawable.ic_folder_black_48dp);
            record.setText("..");
            attribute.setText("0 " + this.context.getString(R.string.elements));

        } else {

            // Holds only the file of the most recently drawn row.
            this.currentFile = this.files[position];

            if (this.currentFile.isDirectory()) {

                int childs = 0;

                // listFiles returns null when a folder cannot be listed; the count then stays 0.
                if (this.currentFile.listFiles() != null) {
                    childs = this.currentFile.listFiles().length;
                }

                name.setImageResource(R.drawable.ic_folder_black_48dp);
                attribute.setText(childs + " " + this.context.getString(R.string.elements));

            } else {
                name.setImageResource(R.drawable.ic_insert_drive_file_black_48dp);
                attribute.setText(formatSize(this.currentFile.length()));
            }
            record.setText(this.currentFile.getName());
        }
        return convertView;
    }
}
