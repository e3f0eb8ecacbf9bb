package app.contacts;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/**
 * The row-to-list mapping that every tap and row of the duplicates screen goes through.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactAdapterTest {

    @Test
    public void visibleRowsSkipHiddenContacts() {
        ArrayList<ContactGroup> groups = new ArrayList<>();
        String hidden = "PAPPBPC";
        for (int i = 0; i < hidden.length(); i++) {
            ContactGroup group = new ContactGroup(i, "c" + i, 2, "", "030" + i, "", null);
            group.setHidden(hidden.charAt(i) == 'P');
            groups.add(group);
        }
        ContactAdapter adapter = new ContactAdapter(RuntimeEnvironment.getApplication(), groups);

        assertEquals(3, adapter.getCount());
        assertEquals(1, adapter.toListPosition(0));
        assertEquals(4, adapter.toListPosition(1));
        assertEquals(6, adapter.toListPosition(2));
    }
}
