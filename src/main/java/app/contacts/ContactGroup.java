/*
 * Collects one contact's data. The constructor stores the first phone entry, addEntry adds more
 * numbers while skipping repeats, and the label methods build list text from the name and the
 * numbers. The hidden, read-only and selected flags are plain state that ContactAdapter reads and
 * sets.
 */
package app.contacts;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Set;

/**
 * One contact with its distinct phone entries keyed by number, plus its emails, postal addresses
 * and account.
 */
public class ContactGroup {

	/**
	 * Keyed by phone value, so each number appears once; the ContactField keeps its type and
	 * label.
	 */
	private HashMap<String, ContactField> entries;

	private ArrayList<EmailRow> emails;

	private ArrayList<PostalAddress> addresses;

	private AccountTypeInfo account;

	private long id;

	private String displayName;

	private String lookupKey;

	private boolean hidden;

	private boolean readOnly;

	private boolean selected;

	public ContactGroup(long id, String displayName, int entryType, String label, String value, String lookupKey, AccountTypeInfo account) {

		this.id = id;
		this.displayName = displayName;

		this.addresses = new ArrayList<>();
		this.emails = new ArrayList<>();

		this.entries = new HashMap<>();

		// The group always starts with one entry, so the label methods find at least one number.
		this.entries.put(value, new ContactField(entryType, label, value));

		this.selected = this.hidden = this.readOnly = false;

		this.lookupKey = lookupKey;

		this.account = account;
	}

	public long getId() {
		return this.id;
	}

	public void addEntry(int entryType, String label, String value) {

		// A repeated number keeps the type and label it was first added with.
		if (!entries.containsKey(value)) {
			entries.put(value, new ContactField(entryType, label, value));
		}
	}

	public void addAddress(PostalAddress address) {
		this.addresses.add(address);
	}

	public void addEmail(EmailRow email) {
		this.emails.add(email);
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public String getDisplayName() {
		return this.displayName;
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	public String getLookupKey() {
		return lookupKey;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public String getDisplayLabel() {

		String label = this.displayName;

		// Only the first number is appended; HashMap order is not the insertion order, so which
		// number shows can vary.
		for (String number : this.getNumbers()) {
			label += " " + number;
			break;
		}

		// For name Ann with numbers 123 and 456 the result is "Ann 123..." or "Ann 456..."; a
		// single number adds no dots.
		if (entries.size() > 1) {
			label += "...";
		}
		return label;
	}

	public String getFullLabel() {

		String label = this.displayName;

		int i = 0;

		for (String number : this.getNumbers()) {
			// A comma follows every number but the last; for entries a, b the result is "display a,
			// b".
			label += " " + number + ((++i >= entries.size()) ? "" : ",");
		}
		return label;
	}

	public String getSecondaryLabel() {

		String label = "";

		for (String number : this.getNumbers()) {
			// With numbers 123 and 456 and name Ann this gives "123... Ann" (or 456 first); with
			// one number it gives "123 Ann".
			label += number + ((this.entries.size() > 1) ? "... " : " ");
			break;
		}
		label += this.displayName;

		return label;
	}

	public Set<String> getNumbers() {
		// Returns the map's live key view, so it reflects later addEntry calls.
		return this.entries.keySet();
	}

	public Collection<ContactField> getEntries() {
		return this.entries.values();
	}

	public ArrayList<EmailRow> getEmails() {
		// The internal list is returned, so changes made by callers alter this group.
		return this.emails;
	}

	public ArrayList<PostalAddress> getAddresses() {
		return this.addresses;
	}

	public AccountTypeInfo getAccount() {
		return this.account;
	}

	public boolean isHidden() {
		return this.hidden;
	}

	public boolean isReadOnly() {
		return this.readOnly;
	}

	public boolean isSelected() {
		return this.selected;
	}
}
