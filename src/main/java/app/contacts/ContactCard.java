/*
 * Plain data holder for one contact that exporters read directly: name parts, notes, dates,
 * organizations, postal addresses, emails, web pages and phone numbers, with a nested type for
 * each kind of entry. Several kinds exist both as one dedicated field and as a list, such as
 * organization beside organizations and homeAddress beside addresses, and CsvFormatter decides
 * which of them to use. splitFullName is given at construction and tells CsvFormatter to derive
 * the first and last name from fullName.
 */
package app.contacts;

import java.util.ArrayList;

public class ContactCard {
  public String firstName;
  public String lastName;
  public String middleName;
  public String title;
  public String suffix;
  public String notes;
  public ArrayList<String> relations = new ArrayList<>();
  public OrganizationEntry organization;
  public PostalAddressEntry businessAddress;
  public PostalAddressEntry homeAddress;
  public PostalAddressEntry otherAddress;
  public ArrayList<OrganizationEntry> organizations = new ArrayList<>();
  public PhoneNumbers phones = new PhoneNumbers();
  public String birthday;
  public String anniversary;
  public ArrayList<EmailEntry> emails = new ArrayList<>();
  public ArrayList<PostalAddressEntry> addresses = new ArrayList<>();
  public ArrayList<String> webPages = new ArrayList<>();
  public String phoneticName;
  public String fullName;
  public ArrayList<String> nicknames = new ArrayList<>();
  public String photoName;
  /**
   * events and eventLabels are parallel, like the phone lists.
   */
  public ArrayList<String> events = new ArrayList<>();
  public ArrayList<String> eventLabels = new ArrayList<>();
  /**
   * Set by the constructor. CsvFormatter reads it, together with a non-null fullName, to replace
   * firstName and lastName in its output.
   */
  boolean splitFullName;

  public ContactCard(boolean splitFullName) {
    this.splitFullName = splitFullName;
  }

  public static class PostalAddressEntry {
    public String state;
    public String postalCode;
    public String country;
    public String poBox;
    public String streetLine2;
    public String street;
    public String subRegion;
    public String city;
    public String formattedAddress;
  }

  public static class PhoneNumbers implements Cloneable {
    public String homePhone;
    public String homePhone2;
    public String businessPhone;
    public String businessPhone2;
    public String callbackPhone;
    public String carPhone;
    public String companyMainPhone;
    public String isdnPhone;
    public String radioPhone;
    public String telexPhone;
    public String ttyPhone;
    public String assistantPhone;
    public String pagerPhone;
    public String mobilePhone;
    public String otherPhone;
    public String otherPhone2;
    public String workPhone;
    public String homeFax;
    public String primaryPhone;
    public String businessFax;
    public String otherFax;
    public String mmsPhone;
    public String workMobilePhone;
    public String workPagerPhone;
    /**
     * phoneNumbers and phoneLabels are parallel. CsvFormatter reads the label at each number's
     * index, so phoneLabels needs at least as many entries as phoneNumbers.
     */
    public ArrayList<String> phoneNumbers = new ArrayList<>();
    public ArrayList<String> phoneLabels = new ArrayList<>();

    PhoneNumbers() {
    }

    @Override
    public Object clone() {
      try {
        PhoneNumbers ret = (PhoneNumbers) super.clone();
        ret.phoneNumbers = new ArrayList<>(phoneNumbers);
        ret.phoneLabels = new ArrayList<>(phoneLabels);
        return ret;
      } catch (Exception e) {
        return null;
      }
    }
  }

  public static class OrganizationEntry {
    public String displayTitle;
    public String jobTitle;
    public String company;
    public String department;
    public String location;
    public String jobDescription;
  }

  public static class EmailEntry {
    public String address;
    public String displayName;
    public String emailType;
    public int flags;
    public int type;
    public String label;
  }
}
