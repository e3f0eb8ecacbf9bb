package app.contacts;

import android.telephony.PhoneNumberUtils;

import java.util.Locale;

/**
 * Brings numbers to one form before they are compared.
 */
public class PhoneNormalizer {

	/**
	 * The number in E.164 form for the default locale's country, e.g. "030 1234567" in Germany
	 * gives "+49301234567"; a number that has no such form is returned unchanged.
	 */
	public static String normalize(String number) {
		String e164 = PhoneNumberUtils.formatNumberToE164(number, Locale.getDefault().getCountry());
		return e164 == null ? number : e164;
	}
}
