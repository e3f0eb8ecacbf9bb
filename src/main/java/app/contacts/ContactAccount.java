/*
 * Pairs a display text with an optional type key, acts as a CharSequence by passing every
 * character method to the text, and compares instances by both fields. toString appends the key's
 * last dot-separated segment in brackets, with its first letter capitalised, and SIM_CARD is a
 * shared instance whose key is null.
 */
package app.contacts;

public class ContactAccount implements CharSequence {
  public String text;
  public String typeKey;

  public ContactAccount(String text, String typeKey) {
    this.text = text;
    this.typeKey = typeKey;
  }

  @Override
  public char charAt(int i) {
    return text.charAt(i);
  }

  @Override
  public boolean equals(Object another) {
    if (another == null || !(another instanceof ContactAccount)) {
      return false;
    }
    ContactAccount other = (ContactAccount) another;
    if (!text.equals(other.text)) {
      return false;
    }
    return typeKey == null ? other.typeKey == null : typeKey.equals(other.typeKey);
  }

  @Override
  public int hashCode() {
    return 31 * text.hashCode() + (typeKey == null ? 0 : typeKey.hashCode());
  }

  @Override
  public int length() {
    return text.length();
  }

  @Override
  public CharSequence subSequence(int i, int i2) {
    return text.subSequence(i, i2);
  }

  public static final ContactAccount SIM_CARD = new ContactAccount("SIM Card", null);

  @Override
  public String toString() {
    // Example: text "Phone" with key "acct.local" gives "Phone (Local)". A key with no dot, or
    // with fewer than two characters after the last dot such as "a.b", leaves just the text. Only
    // ASCII a to z is capitalised.
    String ret;
    if (typeKey == null) {
      ret = text;
    } else {
      int lastDotIndex = typeKey.lastIndexOf('.');
      if (lastDotIndex == -1 || typeKey.length() <= lastDotIndex + 2) {
        ret = text;
      } else {
        int ch = typeKey.charAt(lastDotIndex + 1);
        String rest = typeKey.substring(lastDotIndex + 2);
        if ('a' <= ch && ch <= 'z') {
          ch -= 32;
        }
        ret = text + " (" + (char) ch + rest + ")";
      }
    }
    return ret;
  }
}
