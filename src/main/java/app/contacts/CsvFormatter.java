/*
 * Renders contacts as rows of a fixed 86-column comma-separated table, with a header row before
 * the first contact. export builds the text, and appendRow picks a value for each column. It
 * relies on collectAddresses to fill three address slots and on assignPhoneSlots to spread numbers
 * across the phone columns, and appendProperty writes each cell quoted. Each column is written in
 * one place with both its header name and its value, so the header and the data rows always share
 * the same column order.
 */
package app.contacts;

import java.util.ArrayList;

public class CsvFormatter implements ContactFormatter {

  /**
   * Returns a copy of the phone data in which each listed number fills the first still-empty phone
   * field, in the order below. Numbers already set on the fields keep their place and are never
   * overwritten. Example: with mobilePhone already set and two listed numbers, the first goes to
   * homePhone and the second to homePhone2. The input is left unchanged because the copy gets new
   * lists.
   */
  private ContactCard.PhoneNumbers assignPhoneSlots(ContactCard.PhoneNumbers in) {
    ContactCard.PhoneNumbers out = (ContactCard.PhoneNumbers) in.clone();
    out.phoneNumbers = new ArrayList<>();
    out.phoneLabels = new ArrayList<>();
    // Relies on phoneLabels having an entry for each number; a shorter label list makes get(i)
    // throw.
    int count = in.phoneNumbers.size();
    for (int i = 0; i < count; i++) {
      String number = in.phoneNumbers.get(i);
      String label = in.phoneLabels.get(i);
      // Put each number into the first free column, keep the rest in the lists.
      if (out.mobilePhone == null) {
        out.mobilePhone = number;
      } else if (out.homePhone == null) {
        out.homePhone = number;
      } else if (out.homePhone2 == null) {
        out.homePhone2 = number;
      } else if (out.businessPhone == null) {
        out.businessPhone = number;
      } else if (out.carPhone == null) {
        out.carPhone = number;
      } else if (out.companyMainPhone == null) {
        out.companyMainPhone = number;
      } else if (out.pagerPhone == null) {
        out.pagerPhone = number;
      } else if (out.radioPhone == null) {
        out.radioPhone = number;
      } else if (out.assistantPhone == null) {
        out.assistantPhone = number;
      } else if (out.homeFax == null) {
        out.homeFax = number;
      } else if (out.businessFax == null) {
        out.businessFax = number;
      } else if (out.primaryPhone == null) {
        out.primaryPhone = number;
      } else if (out.callbackPhone == null) {
        out.callbackPhone = number;
      } else if (out.isdnPhone == null) {
        out.isdnPhone = number;
      } else if (out.workPhone == null) {
        out.workPhone = number;
      } else if (out.otherPhone == null) {
        out.otherPhone = number;
      } else if (out.otherFax == null) {
        out.otherFax = number;
      } else if (out.telexPhone == null) {
        out.telexPhone = number;
      } else if (out.ttyPhone == null) {
        out.ttyPhone = number;
      } else if (out.businessPhone2 == null) {
        out.businessPhone2 = number;
      } else if (out.otherPhone2 == null) {
        out.otherPhone2 = number;
      } else {
        // Once all 21 fields in this chain are taken, the number and its label stay in the copy's
        // lists, which appendRow does not write out.
        out.phoneNumbers.add(number);
        out.phoneLabels.add(label);
      }
    }
    return out;
  }

  /**
   * Fills three address slots. The dedicated fields go in first. Then each entry of the addresses
   * list, in order, takes the first empty slot among other, home and business, and entries beyond
   * the free slots are ignored. Any slot still empty gets a blank entry, so appendRow can read
   * fields without null checks. Example: homeAddress set plus two listed entries gives other =
   * first entry and business = second entry.
   */
  private AddressSet collectAddresses(ContactCard contact) {
    AddressSet addressSet = new AddressSet();
    if (contact.homeAddress != null) {
      addressSet.homeAddress = contact.homeAddress;
    }
    if (contact.businessAddress != null) {
      addressSet.businessAddress = contact.businessAddress;
    }
    if (contact.otherAddress != null) {
      addressSet.otherAddress = contact.otherAddress;
    }
    for (ContactCard.PostalAddressEntry entry : contact.addresses) {
      if (addressSet.otherAddress == null) {
        addressSet.otherAddress = entry;
      } else if (addressSet.homeAddress == null) {
        addressSet.homeAddress = entry;
      } else if (addressSet.businessAddress == null) {
        addressSet.businessAddress = entry;
      }
    }
    if (addressSet.homeAddress == null) {
      addressSet.homeAddress = new ContactCard.PostalAddressEntry();
    }
    if (addressSet.businessAddress == null) {
      addressSet.businessAddress = new ContactCard.PostalAddressEntry();
    }
    if (addressSet.otherAddress == null) {
      addressSet.otherAddress = new ContactCard.PostalAddressEntry();
    }
    return addressSet;
  }

  private StringBuilder appendRow(StringBuilder ret, ContactCard contact, boolean firstCard) {
    String firstName = contact.firstName;
    String lastName = contact.lastName;

    // Example of the split: a fullName of "A B C" gives first name "A" and last name "B C". A
    // single word gives that word as the first name and no last name.
    if (contact.splitFullName && contact.fullName != null) {
      // Use the full name instead, split on the first space.
      firstName = contact.fullName;
      int firstSpace = firstName.indexOf(' ');
      if (firstSpace == -1) {
        lastName = null;
      } else {
        lastName = firstName.substring(firstSpace + 1);
        firstName = firstName.substring(0, firstSpace);
      }
    }
    appendProperty(ret, 0, firstCard, "Title", contact.title);
    appendProperty(ret, 1, firstCard, "First Name", firstName);
    appendProperty(ret, 2, firstCard, "Middle Name", contact.middleName);
    appendProperty(ret, 3, firstCard, "Last Name", lastName);
    appendProperty(ret, 4, firstCard, "Suffix", contact.suffix);

    // The dedicated organization wins over the list, and the list's first entry wins over nothing.
    // A blank entry leaves the three company columns empty.
    ContactCard.OrganizationEntry company;
    if (contact.organization != null) {
      company = contact.organization;
    } else if (contact.organizations.size() > 0) {
      company = contact.organizations.get(0);
    } else {
      company = new ContactCard.OrganizationEntry();
    }
    appendProperty(ret, 5, firstCard, "Company", company.company);
    appendProperty(ret, 6, firstCard, "Department", company.department);
    // Job title falls back to jobTitle when displayTitle is null, empty or only whitespace.
    appendProperty(ret, 7, firstCard, "Job Title", company.displayTitle != null && company.displayTitle.trim().length() > 0 ? company.displayTitle : company.jobTitle);

    AddressSet addressSet = collectAddresses(contact);
    appendProperty(ret, 8, firstCard, "Business Street", addressSet.businessAddress.street);
    appendProperty(ret, 9, firstCard, "Business City", addressSet.businessAddress.city);
    appendProperty(ret, 10, firstCard, "Business State", addressSet.businessAddress.state);
    appendProperty(ret, 11, firstCard, "Business Postal Code", addressSet.businessAddress.postalCode);
    appendProperty(ret, 12, firstCard, "Business Country", addressSet.businessAddress.country);
    appendProperty(ret, 13, firstCard, "Home Street", addressSet.homeAddress.street);
    appendProperty(ret, 14, firstCard, "Home City", addressSet.homeAddress.city);
    appendProperty(ret, 15, firstCard, "Home State", addressSet.homeAddress.state);
    appendProperty(ret, 16, firstCard, "Home Postal Code", addressSet.homeAddress.postalCode);
    appendProperty(ret, 17, firstCard, "Home Country", addressSet.homeAddress.country);
    appendProperty(ret, 18, firstCard, "Other Street", addressSet.otherAddress.street);
    appendProperty(ret, 19, firstCard, "Other City", addressSet.otherAddress.city);
    appendProperty(ret, 20, firstCard, "Other State", addressSet.otherAddress.state);
    appendProperty(ret, 21, firstCard, "Other Postal Code", addressSet.otherAddress.postalCode);
    appendProperty(ret, 22, firstCard, "Other Country", addressSet.otherAddress.country);

    // Phones go through assignPhoneSlots so that numbers held only in the list also reach a
    // column. contact.phones itself is not modified.
    ContactCard.PhoneNumbers assignedPhones = assignPhoneSlots(contact.phones);
    appendProperty(ret, 23, firstCard, "Business Fax", assignedPhones.businessFax);
    appendProperty(ret, 24, firstCard, "Business Phone", assignedPhones.businessPhone);
    appendProperty(ret, 25, firstCard, "Business Phone 2", assignedPhones.businessPhone2);
    appendProperty(ret, 26, firstCard, "Callback", assignedPhones.callbackPhone);
    appendProperty(ret, 27, firstCard, "Car Phone", assignedPhones.carPhone);
    appendProperty(ret, 28, firstCard, "Company Main Phone", assignedPhones.companyMainPhone);
    appendProperty(ret, 29, firstCard, "Home Fax", assignedPhones.homeFax);
    appendProperty(ret, 30, firstCard, "Home Phone", assignedPhones.homePhone);
    appendProperty(ret, 31, firstCard, "Home Phone 2", assignedPhones.homePhone2);
    appendProperty(ret, 32, firstCard, "ISDN", assignedPhones.isdnPhone);
    appendProperty(ret, 33, firstCard, "Mobile Phone", assignedPhones.mobilePhone);
    appendProperty(ret, 34, firstCard, "Other Fax", assignedPhones.otherFax);
    appendProperty(ret, 35, firstCard, "Other Phone", assignedPhones.otherPhone);
    appendProperty(ret, 36, firstCard, "Pager", assignedPhones.pagerPhone);
    appendProperty(ret, 37, firstCard, "Primary Phone", assignedPhones.primaryPhone);
    appendProperty(ret, 38, firstCard, "Radio Phone", assignedPhones.radioPhone);
    appendProperty(ret, 39, firstCard, "TTY/TDD Phone", assignedPhones.ttyPhone);
    appendProperty(ret, 40, firstCard, "Telex", assignedPhones.telexPhone);

    // Columns with no source in ContactCard are passed as null. appendProperty turns null into an
    // empty quoted cell in data rows, while the header row still gets the column name.
    appendProperty(ret, 41, firstCard, "Account", null);
    appendProperty(ret, 42, firstCard, "Anniversary", contact.anniversary);
    appendProperty(ret, 43, firstCard, "Assistant's Name", null);
    appendProperty(ret, 44, firstCard, "Billing Information", null);
    appendProperty(ret, 45, firstCard, "Birthday", contact.birthday);
    appendProperty(ret, 46, firstCard, "Business Address PO Box", addressSet.businessAddress.poBox);
    appendProperty(ret, 47, firstCard, "Categories", null);
    appendProperty(ret, 48, firstCard, "Children", null);
    appendProperty(ret, 49, firstCard, "Company Yomi", null);
    appendProperty(ret, 50, firstCard, "Directory Server", null);

    // Up to three emails fill the address, type and display name columns in list order. The type
    // is the constant SMTP whenever an entry exists, and a missing entry leaves all three of its
    // cells empty.
    if (contact.emails.size() > 0) {
      appendProperty(ret, 51, firstCard, "E-mail Address", contact.emails.get(0).address);
      appendProperty(ret, 52, firstCard, "E-mail Type", "SMTP");
      appendProperty(ret, 53, firstCard, "E-mail Display Name", contact.emails.get(0).displayName);
    } else {
      appendProperty(ret, 51, firstCard, "E-mail Address", null);
      appendProperty(ret, 52, firstCard, "E-mail Type", null);
      appendProperty(ret, 53, firstCard, "E-mail Display Name", null);
    }

    if (contact.emails.size() > 1) {
      appendProperty(ret, 54, firstCard, "E-mail 2 Address", contact.emails.get(1).address);
      appendProperty(ret, 55, firstCard, "E-mail 2 Type", "SMTP");
      appendProperty(ret, 56, firstCard, "E-mail 2 Display Name", contact.emails.get(1).displayName);
    } else {
      appendProperty(ret, 54, firstCard, "E-mail 2 Address", null);
      appendProperty(ret, 55, firstCard, "E-mail 2 Type", null);
      appendProperty(ret, 56, firstCard, "E-mail 2 Display Name", null);
    }

    if (contact.emails.size() > 2) {
      appendProperty(ret, 57, firstCard, "E-mail 3 Address", contact.emails.get(2).address);
      appendProperty(ret, 58, firstCard, "E-mail 3 Type", "SMTP");
      appendProperty(ret, 59, firstCard, "E-mail 3 Display Name", contact.emails.get(2).displayName);
    } else {
      appendProperty(ret, 57, firstCard, "E-mail 3 Address", null);
      appendProperty(ret, 58, firstCard, "E-mail 3 Type", null);
      appendProperty(ret, 59, firstCard, "E-mail 3 Display Name", null);
    }

    appendProperty(ret, 60, firstCard, "Gender", null);
    appendProperty(ret, 61, firstCard, "Given Yomi", null);
    appendProperty(ret, 62, firstCard, "Government ID Number", null);
    appendProperty(ret, 63, firstCard, "Hobby", null);
    appendProperty(ret, 64, firstCard, "Home Address PO Box", addressSet.homeAddress.poBox);
    appendProperty(ret, 65, firstCard, "Initials", null);
    appendProperty(ret, 66, firstCard, "Internet Free Busy", null);
    appendProperty(ret, 67, firstCard, "Keywords", null);
    appendProperty(ret, 68, firstCard, "Language", null);
    appendProperty(ret, 69, firstCard, "Location", null);
    appendProperty(ret, 70, firstCard, "Manager's Name", null);
    appendProperty(ret, 71, firstCard, "Mileage", null);
    appendProperty(ret, 72, firstCard, "Notes", contact.notes);
    appendProperty(ret, 73, firstCard, "Office Location", null);
    appendProperty(ret, 74, firstCard, "Organizational ID Number", null);
    appendProperty(ret, 75, firstCard, "Other Address PO Box", addressSet.otherAddress.poBox);
    appendProperty(ret, 76, firstCard, "Priority", null);
    appendProperty(ret, 77, firstCard, "Private", null);
    appendProperty(ret, 78, firstCard, "Profession", null);
    appendProperty(ret, 79, firstCard, "Referred By", null);
    appendProperty(ret, 80, firstCard, "Sensitivity", null);
    appendProperty(ret, 81, firstCard, "Spouse", null);
    appendProperty(ret, 82, firstCard, "Surname Yomi", null);
    appendProperty(ret, 83, firstCard, "User 1", null);
    appendProperty(ret, 84, firstCard, "User 2", null);
    // Only the first web page is exported.
    appendProperty(ret, 85, firstCard, "Web Page", contact.webPages.size() > 0 ? contact.webPages.get(0) : null);
    return ret;
  }

  /**
   * Writes one quoted cell. Every column except index 0 is preceded by a comma. The cell holds the
   * header name when firstCard is true and the value otherwise, with each double quote doubled.
   * Example: the value say "hi" is written as "say ""hi""" and null as two quote characters.
   */
  private void appendProperty(StringBuilder sb, int index, boolean firstCard, String columnName, String columnValue) {
    if (index > 0) {
      sb.append(',');
    }
    String property = firstCard ? columnName : columnValue;
    if (property == null) {
      sb.append("\"\"");
    } else {
      sb.append('"');
      for (int i = 0; i < property.length(); i++) {
        char ch = property.charAt(i);
        if (ch == '"') {
          sb.append("\"\"");
        } else {
          sb.append(ch);
        }
      }
      sb.append('"');
    }
  }

  @Override
  public byte[] export(ContactCard contact, int contactIndex, int contactCount) {
    StringBuilder sb = new StringBuilder();
    if (contactIndex == 0) {
      appendRow(sb, contact, true);
      sb.append("\r\n");
    }
    appendRow(sb, contact, false);
    sb.append("\r\n");
    return TextEncoder.toUtf8(sb);
  }

  /**
   * Holds the three address slots chosen by collectAddresses; none of them is null after that
   * method returns.
   */
  static class AddressSet {
    ContactCard.PostalAddressEntry businessAddress;
    ContactCard.PostalAddressEntry homeAddress;
    ContactCard.PostalAddressEntry otherAddress;

    private AddressSet() {}
  }
}
