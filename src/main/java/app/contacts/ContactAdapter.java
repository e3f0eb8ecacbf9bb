/*
 * Adapts a shared list of ContactGroup objects to list rows. Hidden entries take no row, and
 * visible row numbers are mapped back to list indices by counting hidden flags. The bulk
 * operations flip hidden or selected flags, or sort or remove entries in the list itself, then
 * notify observers so the rows are rebuilt. getView binds each row's checkbox to the contact's
 * selected flag, so ticks made in the list feed getSelectedPositions and removeSelected.
 */
package app.contacts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.brisaren.duplicatecontact.contactmerger.R;
import com.brisaren.duplicatecontact.contactmerger.fragment.HomeFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

/**
 * Shows contacts while leaving out those flagged hidden; getCount and getView both depend on that
 * flag.
 */
public class ContactAdapter extends ArrayAdapter<ContactGroup> {

    private LayoutInflater inflater = null;

    /**
     * The same list object is passed to ArrayAdapter, so sorting or removing here also changes
     * what the superclass holds.
     */
    private ArrayList<ContactGroup> contacts = null;

    public ContactAdapter(Context context, ArrayList<ContactGroup> groups) {
        super(context, R.layout.listitem, groups);
        this.inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.contacts = groups;
    }

    /**
     * position must be below the list size, or get throws IndexOutOfBoundsException.
     */
    private int countHiddenUpTo(int position) {

        int hidden = 0;

        for (int i = 0; i <= position; i += 1) {
            // Counts hidden entries from 0 through position inclusive.
            hidden = (this.contacts.get(i).isHidden()) ? (hidden + 1) : hidden;
        }
        return hidden;
    }

    private int countHidden() {

        int hidden = 0;

        for (int i = 0; i < this.contacts.size(); i += 1) {

            if (this.contacts.get(i).isHidden()) {
                hidden += 1;
            }
        }
        return hidden;
    }

    // Maps a visible row to its index in the list, skipping entries marked as hidden.
    public int toListPosition(int position) {

        // For the list [A, H, B] with H hidden, visible row 1 counts one hidden entry up to index
        // 1. The loop then steps find to 1, and B at index 2 is not hidden, so index 2 is
        // returned.
        int hidden = this.countHiddenUpTo(position);

        int find = 0;

        for (int i = 0; i < hidden; ) {

            find += 1;
            // A hidden entry met on the way does not count toward the skip, so one more step is
            // taken. For [H, H, A], row 0 counts one hidden entry, index 1 is hidden too, and
            // index 2 is returned.
            if (this.contacts.get(position + find).isHidden()) {
                i -= 1;
            }
            i += 1;
        }
        return position + find;
    }

    /**
     * Unhides every contact; the selected flags are left as they are.
     */
    public void clearSelection() {

        for (int i = 0; i < this.contacts.size(); i += 1) {
            this.contacts.get(i).setHidden(false);
        }
        this.notifyDataSetChanged();
        this.notifyDataSetInvalidated();
    }

    /**
     * sortByName picks the name-first display label ordering, otherwise the number-first secondary
     * label ordering; either way the shared list is sorted in place.
     */
    public void sortContacts(boolean sortByName) {

        if (sortByName) {
            Collections.sort(this.contacts, new ByDisplayNameComparator());
        } else {
            Collections.sort(this.contacts, new ByLabelComparator());
        }
        this.notifyDataSetChanged();
        this.notifyDataSetInvalidated();
    }

    /**
     * Flags as hidden every contact that is neither read-only nor selected.
     */
    public void selectDuplicates() {

        // After this runs, getCount covers only the read-only or selected contacts.
        for (int i = 0; i < this.contacts.size(); i += 1) {

            if (this.contacts.get(i).isReadOnly() || this.contacts.get(i).isSelected()) {
                this.contacts.get(i).setHidden(false);

            } else {
                this.contacts.get(i).setHidden(true);
            }
        }
        this.notifyDataSetChanged();
        this.notifyDataSetInvalidated();
    }

    public void setAllSelected(boolean selected) {

        for (int i = 0; i < this.contacts.size(); i += 1) {
            this.contacts.get(i).setSelected(selected);
        }
        this.notifyDataSetChanged();
        this.notifyDataSetInvalidated();
    }

    /**
     * Indices into the full list, hidden ones included, matching what ExportTask passes to
     * getContact.
     */
    public ArrayList<Integer> getSelectedPositions() {

        ArrayList<Integer> positions = new ArrayList<>();

        for (int i = 0; i < this.contacts.size(); i += 1) {

            if (this.contacts.get(i).isSelected()) {
                positions.add(i);
            }
        }
        return positions;
    }

    public void removeSelected() {

        // The iterator's own remove is used so entries can be dropped during the walk without a
        // ConcurrentModificationException.
        for (Iterator<ContactGroup> contact = this.contacts.iterator(); contact.hasNext(); ) {

            if (contact.next().isSelected()) {
                contact.remove();
            }
        }

        this.notifyDataSetChanged();
        this.notifyDataSetInvalidated();
    }

    @Override
    public int getCount() {
        // Hidden entries are excluded from the rows shown.
        return this.contacts.size() - this.countHidden();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // getCount leaves hidden entries out, so the visible row number is turned into a list
        // index before the contact is read.
        position = this.toListPosition(position);

        View v = convertView;
        if (v == null) {

            v = this.inflater.inflate(R.layout.listitem, parent, false);
        }

        final ContactGroup contact = this.contacts.get(position);

        CheckBox checkbox = v.findViewById(R.id.checkTextView1);

        // The new listener is attached before setChecked. On a recycled view the old listener
        // would otherwise fire and write this row's state into the previous row's contact.
        checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton checkBox, boolean checked) {
                contact.setSelected(checked);
            }
        });
        checkbox.setChecked(contact.isSelected());

        TextView labelview = v.findViewById(R.id.textView1);

        // When HomeFragment.sortByName is set, the row shows the number-first label; otherwise it
        // shows the name-first label.
        if (HomeFragment.sortByName) {
            labelview.setText(contact.getSecondaryLabel());
        } else {
            labelview.setText(contact.getDisplayLabel());
        }

        final AccountTypeInfo account = contact.getAccount();

        // With no account the icon is cleared, so a recycled view keeps no earlier row's icon.
        ((ImageView) v.findViewById(R.id.imageAccount)).setImageDrawable(account != null ? account.getIcon() : null);
        return v;
    }
}
