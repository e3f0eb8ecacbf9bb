/*
 * Orders ContactGroup objects by their getSecondaryLabel text, number first and then name, using
 * case-sensitive String.compareTo; any other object type fails the cast.
 */
package app.contacts;

import java.util.Comparator;

public class ByLabelComparator implements Comparator {

	public int compareByLabel(ContactGroup group1, ContactGroup group2) {

		return group1.getSecondaryLabel().compareTo(group2.getSecondaryLabel());
	}


    @Override
    public int compare(Object lhs, Object rhs) {
        return compareByLabel((ContactGroup) lhs, (ContactGroup) rhs);
    }
}
