/*
 * Holds one phone entry's type code, label and value; ContactGroup stores these keyed by value.
 */
package app.contacts;

public class ContactField {

	public int type;
	public String label;
	public String value;

	public ContactField(int type, String label, String value) {
		this.type = type;
		this.label = label;
		this.value = value;
	}
}
