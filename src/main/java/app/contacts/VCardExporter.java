package app.contacts;

import android.content.Context;

import com.brisaren.duplicatecontact.contactmerger.R;

import java.util.ArrayList;

/**
 * Writes each contact as plain "label: value" lines ended by CRLF, with labels taken from string
 * resources, so output follows the device language.
 */
public class VCardExporter implements ContactFormatter {

	private Context context;

	public VCardExporter(Context context) {
		this.context = context;
	}

	/**
	 * Null and empty values are dropped, so a contact with no data for a field writes no line for
	 * it.
	 */
	private void appendField(StringBuilder builder, int typeResId, String value) {
		if (value != null && value.length() != 0) {
			builder.append(context.getString(typeResId)).append(": ")
					.append(value).append("\r\n");
		}
	}

	/**
	 * Formats a contact as "label: value" lines, skipping empty values.
	 * @param contact the contact to format
	 * @param index not used
	 * @param startIndex written as the contact's title when it has no name
	 * @return a byte array of utf-8 encoded string data representing the contact
	 */
	@Override
	public byte[] export(ContactCard contact, int index, int startIndex) {
		StringBuilder builder = new StringBuilder();

		/* contact name, or the given number when the name is blank */
		String value = contact.fullName;
		// A whitespace-only name counts as blank; e.g. startIndex 7 gives a title line of "7".
		if (value == null || value.trim().length() == 0)
			value = Long.toString(startIndex);
		appendField(builder, R.string.data_type_contact, value);

		/* write phone data */
		appendField(builder, R.string.fn_phone_assistant, contact.phones.assistantPhone);
		appendField(builder, R.string.fn_phone_callback, contact.phones.callbackPhone);
		appendField(builder, R.string.fn_phone_car, contact.phones.carPhone);
		appendField(builder, R.string.fn_phone_companyMain, contact.phones.companyMainPhone);
		appendField(builder, R.string.fn_phone_home, contact.phones.homePhone);
		// home2 reuses the home label, so both appear as the same label in output.
		appendField(builder, R.string.fn_phone_home, contact.phones.homePhone2);
		appendField(builder, R.string.fn_phone_isdn, contact.phones.isdnPhone);
		appendField(builder, R.string.fn_phone_main, contact.phones.primaryPhone);
		appendField(builder, R.string.fn_phone_mms, contact.phones.mmsPhone);
		appendField(builder, R.string.fn_phone_mobile, contact.phones.mobilePhone);
		appendField(builder, R.string.fn_phone_radio, contact.phones.radioPhone);
		appendField(builder, R.string.fn_phone_telex, contact.phones.telexPhone);
		appendField(builder, R.string.fn_phone_ttyTtd, contact.phones.ttyPhone);
		appendField(builder, R.string.fn_phone_work, contact.phones.businessPhone);
		appendField(builder, R.string.fn_phone_workMobile, contact.phones.workMobilePhone);
		appendField(builder, R.string.fn_phone_workPager, contact.phones.workPagerPhone);
		appendField(builder, R.string.fn_phone_pager, contact.phones.pagerPhone);
		appendField(builder, R.string.fn_phone_faxHome, contact.phones.homeFax);
		appendField(builder, R.string.fn_phone_faxWork, contact.phones.businessFax);
		appendField(builder, R.string.fn_phone_otherFax, contact.phones.otherFax);
		appendField(builder, R.string.fn_phone_other, contact.phones.otherPhone);
		// Labels and values are paired by position; phoneLabels needs at least as many entries as
		// phoneNumbers. These lines skip appendField, so empty values and null labels are still
		// written.
		for (int i = 0, size = contact.phones.phoneNumbers.size(); i < size; i++) {
			builder.append(contact.phones.phoneLabels.get(i)).append(": ")
					.append(contact.phones.phoneNumbers.get(i)).append("\r\n");
		}

		/* write email data */
		for (ContactCard.EmailEntry email : contact.emails) {
			appendField(builder, R.string.fn_email, email.address);
		}

		/* write postal address data */
		appendField(builder, R.string.fn_homePostalAddress,
				contact.homeAddress == null ? null : contact.homeAddress.formattedAddress);
		appendField(builder, R.string.fn_workPostalAddress,
				contact.businessAddress == null ? null : contact.businessAddress.formattedAddress);
		appendField(builder, R.string.fn_otherPostalAddress,
				contact.otherAddress == null ? null : contact.otherAddress.formattedAddress);
		for (ContactCard.PostalAddressEntry address : contact.addresses) {
			appendField(builder, R.string.fn_postalAddress, address.formattedAddress);
		}

		/* write organization data */
		ArrayList<ContactCard.OrganizationEntry> organizations = new ArrayList<>();
		// The single organization is written before the list, keeping its place first in the
		// output.
		if (contact.organization != null)
			organizations.add(contact.organization);
		organizations.addAll(contact.organizations);
		for (ContactCard.OrganizationEntry org : organizations) {
			appendField(builder, R.string.fn_org_companyName, org.company);
			appendField(builder, R.string.fn_org_title, org.jobTitle);
			appendField(builder, R.string.fn_org_department, org.department);
			appendField(builder, R.string.fn_org_jobDescription, org.jobDescription);
			appendField(builder, R.string.fn_org_officeLocation, org.location);
		}

		/* write url data */
		for (String url : contact.webPages) {
			appendField(builder, R.string.fn_url, url);
		}

		/* write birthday and anniversary data */
		appendField(builder, R.string.fn_birthday, contact.birthday);
		appendField(builder, R.string.fn_anniversary, contact.anniversary);

		/* write other event data */
		for (int i = 0; i < contact.events.size(); i++) {
			value = contact.events.get(i);
			String label = contact.eventLabels.get(i);
			// A blank label adds nothing; e.g. "2001-05-04" with label "Wedding" becomes
			// "2001-05-04 Wedding".
			if (label != null && label.trim().length() != 0)
				value += " " + label;
			appendField(builder, R.string.fn_event, value);
		}

		/* write notes data */
		appendField(builder, R.string.fn_notes, contact.notes);

		/* end the entry with a blank line and return it as a byte array */
		builder.append("\r\n");

		// The encoder reads the builder directly, with no intermediate String copy.
		return TextEncoder.toUtf8(builder);
	}
}
