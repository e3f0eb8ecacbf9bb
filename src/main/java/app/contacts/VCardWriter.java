package app.contacts;

import android.content.Context;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes contacts as vCard 3.0 cards, one after another on the same stream.
 */
public class VCardWriter {

	/**
	 * Writes one card for the contact. Its e-mails and addresses are loaded on the first write
	 * only, so a contact written twice (export, then delete) keeps one copy of each.
	 * @param writtenBefore whether a card was written to this stream before
	 * @return whether a card is now written to this stream
	 */
	public static boolean writeContact(Context context, OutputStream out, ContactGroup contact,
			boolean writtenBefore) throws IOException {
		if (contact.getEmails().isEmpty()) {
			EmailRow.loadEmails(context, contact);
		}
		if (contact.getAddresses().isEmpty()) {
			PostalAddress.loadAddresses(context, contact);
		}

		String name = contact.getDisplayName();
		int lastSpace = name.lastIndexOf(' ');
		StringBuilder card = new StringBuilder("BEGIN:VCARD\r\nVERSION:3.0\r\n");
		card.append("FN:").append(escape(name)).append("\r\n");
		// N is family;given: "Ann Lee" gives "Lee;Ann", a single word is the given name.
		String family = lastSpace > 0 ? name.substring(lastSpace + 1) : "";
		String given = lastSpace > 0 ? name.substring(0, lastSpace) : name;
		card.append("N:").append(escape(family)).append(';').append(escape(given)).append(";;;\r\n");
		for (ContactField phone : contact.getEntries()) {
			card.append("TEL;TYPE=").append(phoneType(phone.type, phone.label)).append(':')
					.append(escape(phone.value)).append("\r\n");
		}
		for (EmailRow email : contact.getEmails()) {
			card.append("EMAIL;TYPE=").append(typeName(email.type == Email.TYPE_HOME, email.type == Email.TYPE_WORK, email.label))
					.append(':').append(escape(email.address)).append("\r\n");
		}
		for (PostalAddress address : contact.getAddresses()) {
			card.append("ADR;TYPE=").append(typeName(address.type == StructuredPostal.TYPE_HOME, address.type == StructuredPostal.TYPE_WORK, address.label))
					.append(":;;").append(escape(address.value)).append(";;;;\r\n");
		}
		card.append("END:VCARD\r\n");
		out.write(TextEncoder.toUtf8(card));
		return true;
	}

	private static String phoneType(int type, String label) {
		switch (type) {
			case Phone.TYPE_MOBILE:
				return "CELL";
			case Phone.TYPE_FAX_HOME:
				return "HOME,FAX";
			case Phone.TYPE_FAX_WORK:
				return "WORK,FAX";
			case Phone.TYPE_PAGER:
				return "PAGER";
			default:
				return typeName(type == Phone.TYPE_HOME, type == Phone.TYPE_WORK, label);
		}
	}

	/**
	 * HOME or WORK, else the custom label as an X- type, else OTHER.
	 */
	private static String typeName(boolean home, boolean work, String label) {
		if (home) {
			return "HOME";
		} else if (work) {
			return "WORK";
		} else if (label != null && label.trim().length() != 0) {
			return "X-" + label.trim().replaceAll("[^A-Za-z0-9-]", "-");
		}
		return "OTHER";
	}

	private static String escape(String value) {
		return value.replace("\\", "\\\\").replace(",", "\\,").replace(";", "\\;").replace("\n", "\\n");
	}
}
