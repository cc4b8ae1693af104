package weldavex.common.mms;

import java.nio.charset.Charset;

/**
 * Text of an MMS header with its charset (IANA MIBenum; 0 when none was given).
 */
public class EncodedStringValue {

	private final int mCharset;
	private final byte[] mData;

	EncodedStringValue(int charset, byte[] data) {

		mCharset = charset;
		mData = data;
	}

	/**
	 * The text as encoded; an address keeps its "/TYPE=..." suffix.
	 */
	public String getString() {

		String name = "UTF-8";

		if(mCharset == 4) {

			name = "ISO-8859-1";

		} else if(mCharset == 1000) {

			name = "UTF-16BE";

		} else if(mCharset == 1015) {

			name = "UTF-16";
		}
		return new String(mData, Charset.forName(name));
	}
}
