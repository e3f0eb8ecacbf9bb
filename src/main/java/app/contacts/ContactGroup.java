package app.contacts;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Set;

/**
 * One contact with its distinct entries keyed by value, plus its emails, raw contacts and account.
 */
public class ContactGroup {

	private HashMap<String, ContactField> entries;

	private ArrayList<EmailRow> emails;

	private ArrayList<PostalAddress> rawContacts;

	private AccountTypeInfo account;

	private long id;

	private String displayName;

	private String sortKey;

	private boolean primary;

	private boolean readOnly;

	private boolean selected;

	public ContactGroup(long id, String displayName, int entryType, String attr, String value, String sortKey, AccountTypeInfo account) {

		this.id = id;
		this.displayName = displayName;

		this.rawContacts = new ArrayList<>();
		this.emails = new ArrayList<>();

		this.entries = new HashMap<>();

		// Entries are keyed by value, so a repeated value keeps the first type and label.
		this.entries.put(value, new ContactField(entryType, attr, value));

		this.selected = this.primary = this.readOnly = false;

		this.sortKey = sortKey;

		this.account = account;
	}

	public long getId() {
		return this.id;
	}

	public void addEntry(int entryType, String attr, String value) {

		// A duplicate value is ignored rather than replacing the stored field.
		if (!entries.containsKey(value)) {
			entries.put(value, new ContactField(entryType, attr, value));
		}
	}

	public void addRawContact(PostalAddress rawContact) {
		this.rawContacts.add(rawContact);
	}

	public void addEmail(EmailRow email) {
		this.emails.add(email);
	}

	public void setPrimary(boolean primary) {
		this.primary = primary;
	}

	public String getDisplayName() {
		return this.displayName;
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	public String getSortKey() {
		return sortKey;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public String getDisplayLabel() {

		String label = this.displayName;

		// Only the first name is appended; HashMap order is not the insertion order, so which name
		// shows can vary.
		for (String name : this.getNames()) {
			label += " " + name;
			break;
		}

		// The ellipsis marks that further entries exist beyond the one shown.
		if (entries.size() > 1) {
			label += "...";
		}
		return label;
	}

	public String getFullLabel() {

		String label = this.displayName;

		int i = 0;

		for (String name : this.getNames()) {
			// A comma follows every name but the last; for entries a, b the result is "display a,
			// b".
			label += " " + name + ((++i >= entries.size()) ? "" : ",");
		}
		return label;
	}

	public String getSecondaryLabel() {

		String label = "";

		for (String name : this.getNames()) {
			label += name + ((this.entries.size() > 1) ? "... " : " ");
			break;
		}
		label += this.displayName;

		return label;
	}

	public Set<String> getNames() {
		// Returns the live key set, so removals through it change this group.
		return this.entries.keySet();
	}

	public Collection<ContactField> getEntries() {
		return this.entries.values();
	}

	public ArrayList<EmailRow> getEmails() {
		return this.emails;
	}

	public ArrayList<PostalAddress> getRawContacts() {
		return this.rawContacts;
	}

	public AccountTypeInfo getAccount() {
		return this.account;
	}

	public boolean isPrimary() {
		return this.primary;
	}

	public boolean isReadOnly() {
		return this.readOnly;
	}

	public boolean isSelected() {
		return this.selected;
	}
}
