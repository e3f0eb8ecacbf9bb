package app.contacts;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class TextEncoder {
	/**
	 * Matchers hold state and are shared statically, so they must not be used from several threads
	 * at once.
	 */
	private final static Matcher[] DATE_PATTERNS = buildDatePatterns();
	
	/**
	 * Transforms a character sequence into a utf-8 byte array without using
	 * unnecessary char buffers, string builders, or CharSequence.toString().
	 * @param chars The char sequence to be converted.
	 * @return a byte array having utf-8 encoding.
	 */
	public static byte[] toUtf8(CharSequence chars) {
		
		// Two passes: the first sizes the array exactly, the second fills it, so j ends equal to
		// outSize.
		int outSize = 0, inSize = chars.length(), i = 0, j = 0;
		
		/*Count the number of output bytes*/
		for ( i = 0; i < inSize; i++ ) {
			// A surrogate pair is read as one code point, which takes one 4-byte sequence.
			final int charVal = Character.codePointAt(chars, i);

			if ( charVal <= 0x7F ) {
				outSize += 1;
			} else if ( charVal <= 0x7FF ) {
				outSize += 2;
			} else if ( charVal <= 0xFFFF ) {
				outSize += 3;
			} else {
				// The pair's second char is taken with the first.
				outSize += 4;
				i++;
			}
		}
		byte[] bytes = new byte[outSize];
		//populate the bytes
		for ( i = 0; i < inSize; i++ ) {
			final int bytesVal = Character.codePointAt(chars, i);

			if ( bytesVal <= 0x7F ) {
				bytes[j++] = (byte)bytesVal;
			} else if ( bytesVal <= 0x7FF ) {
				// e.g. 'é' (0xE9) gives 0xC3 0xA9.
				bytes[j++] = (byte)(0xC0 | ((bytesVal >> 06) & 0x1F));
				bytes[j++] = (byte)(0x80 | ((bytesVal >> 00) & 0x3F));
			} else if ( bytesVal <= 0xFFFF ) {
				// e.g. '€' (0x20AC) gives 0xE2 0x82 0xAC.
				bytes[j++] = (byte)(0xE0 | ((bytesVal >> 12) & 0x0F));
				bytes[j++] = (byte)(0x80 | ((bytesVal >> 06) & 0x3F));
				bytes[j++] = (byte)(0x80 | ((bytesVal >> 00) & 0x3F));
			} else {
				bytes[j++] = (byte)(0xF0 | ((bytesVal >> 18) & 0x07));
				bytes[j++] = (byte)(0x80 | ((bytesVal >> 12) & 0x3F));
				bytes[j++] = (byte)(0x80 | ((bytesVal >> 06) & 0x3F));
				bytes[j++] = (byte)(0x80 | ((bytesVal >> 00) & 0x3F));
				i++;
			}
		}
		return bytes;
	}
	
	/**
	 * Each pattern captures year, month and day as groups 1 to 3, accepting dashed, dotted,
	 * compact and compact or dashed with a UTC time suffix.
	 */
	private static Matcher[] buildDatePatterns() {
		List<Pattern> patterns = new ArrayList<>();

		patterns.add(Pattern.compile(""
			+ "^"
			+ "([0-9][0-9][0-9][0-9])"
			+ "[-]"
			+ "([0-9][0-9])"
			+ "[-]"
			+ "([0-9][0-9])"
			+ "$"
		));
				
		patterns.add(Pattern.compile(""
				+ "^"
				+ "([0-9][0-9][0-9][0-9])"
				+ "[.]"
				+ "([0-9][0-9])"
				+ "[.]"
				+ "([0-9][0-9])"
				+ "$"
		));
		
		patterns.add(Pattern.compile(""
				+ "^"
				+ "([0-9][0-9][0-9][0-9])"
				+ "([0-9][0-9])"
				+ "([0-9][0-9])"
				+ "$"
		));
		
		patterns.add(Pattern.compile(""
				+ "^"
				+ "([0-9][0-9][0-9][0-9])"
				+ "([0-9][0-9])"
				+ "([0-9][0-9])"
				+ "T[0-9]+Z" //Note: assume always UTC (Z)
				+ "$"
		));
		
		patterns.add(Pattern.compile(""
				+ "^"
				+ "([0-9][0-9][0-9][0-9])"
				+ "[-]"
				+ "([0-9][0-9])"
				+ "[-]"
				+ "([0-9][0-9])"
				+ "T[0-9]+Z" //Note: assume always UTC (Z)
				+ "$"
		));

		Matcher[] matchers = new Matcher[patterns.size()];
		for(int i = 0; i < matchers.length; i++){
			// Matchers start on an empty input and must be reset with the real text before use.
			matchers[i] = patterns.get(i).matcher("");
		}
		return matchers;
	}
}
