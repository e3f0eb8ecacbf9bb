/*
 * Orders ContactGroup objects by their getDisplayLabel text, name first and then one number, using
 * case-sensitive String.compareTo; any other object type fails the cast.
 */
package app.contacts;

import java.util.Comparator;

public class ByDisplayNameComparator implements Comparator {

	public int compareByDisplayName(ContactGroup group1, ContactGroup group2) {

		return group1.getDisplayLabel().compareTo(group2.getDisplayLabel());
	}


    @Override
    public int compare(Object lhs, Object rhs) {
        return compareByDisplayName((ContactGroup) lhs, (ContactGroup) rhs);
    }
}
