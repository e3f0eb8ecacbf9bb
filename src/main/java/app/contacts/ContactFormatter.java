/*
 * Turns one contact into bytes, given its position and the total count.
 */
package app.contacts;

public interface ContactFormatter {
  byte[] export(ContactCard contact, int position, int totalContacts);
}
