package weldavex.common.mms;

import java.util.Arrays;

/**
 * Reads the headers of an MMS PDU in the WAP binary encoding (OMA MMS encapsulation): the message
 * type, From and Subject are kept, every other header is skipped by its value encoding.
 */
public class PduParser {

	private static final int MESSAGE_TYPE = 0x8C;
	private static final int FROM = 0x89;
	private static final int SUBJECT = 0x96;

	private static final int ADDRESS_PRESENT_TOKEN = 0x80;

	public static final int NOTIFICATION_IND = 0x82;

	// the headers an m-notification-ind must carry: type, transaction id, version, class, size,
	// expiry and content location
	private static final int[] NOTIFICATION_IND_HEADERS = { 0x8C, 0x98, 0x8D, 0x8A, 0x8E, 0x88, 0x83 };

	private byte[] mData = null;
	private int mPos = 0;

	/**
	 * Returns the headers, or null when the data is not an MMS PDU or is cut short.
	 */
	public PduHeaders parseHeaders(byte[] pdu) {

		// the message type comes first, as a short integer
		if((pdu == null) || (pdu.length < 2) || ((pdu[0] & 0xFF) != MESSAGE_TYPE) || ((pdu[1] & 0x80) == 0)) {

			return null;
		}
		mData = pdu;
		mPos = 0;

		PduHeaders headers = new PduHeaders();

		boolean[] seen = new boolean[128];

		try {
			while(mPos < mData.length) {

				int field = next();

				seen[field & 0x7F] = true;

				if(field == MESSAGE_TYPE) {

					headers.mMessageType = next();

				} else if(field == FROM) {

					int end = readLength();

					end += mPos;

					// the insert-address token leaves the sender out
					if(next() == ADDRESS_PRESENT_TOKEN) {

						headers.mFrom = readEncodedString();
					}
					mPos = end;

				} else if(field == SUBJECT) {

					headers.mSubject = readEncodedString();

				} else {

					skipValue();
				}
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			return null;
		}

		if(mPos > mData.length) {

			return null;
		}

		if(headers.mMessageType == NOTIFICATION_IND) {

			for(int header : NOTIFICATION_IND_HEADERS) {

				if(!seen[header & 0x7F]) {

					return null;
				}
			}
		}
		return headers;
	}

	private int next() {

		return mData[mPos++] & 0xFF;
	}

	/**
	 * Value-length: a short length (0-30), or 31 followed by a uintvar.
	 */
	private int readLength() {

		int length = next();

		if(length == 31) {

			length = 0;

			int b;

			do {
				b = next();

				length = (length << 7) | (b & 0x7F);

			} while((b & 0x80) != 0);
		}
		return length;
	}

	/**
	 * Text string: an optional quote (0x7F), the text and a NUL.
	 */
	private byte[] readText() {

		skipQuote();

		int start = mPos;

		while(mData[mPos] != 0) {

			mPos++;
		}
		mPos++;

		return Arrays.copyOfRange(mData, start, mPos - 1);
	}

	private void skipQuote() {

		if((mData[mPos] & 0xFF) == 0x7F) {

			mPos++;
		}
	}

	/**
	 * Encoded-string-value: a text string, or a value-length, a charset (short or long integer)
	 * and the text, which may hold NULs in a two-octet charset and so runs to the end of the length.
	 */
	private EncodedStringValue readEncodedString() {

		if((mData[mPos] & 0xFF) > 31) {

			return new EncodedStringValue(0, readText());
		}
		int end = readLength();

		end += mPos;

		if(end > mData.length) {

			throw new ArrayIndexOutOfBoundsException(end);
		}
		int charset = next();

		if(charset < 0x80) {

			// long integer: this many octets, high first
			int octets = charset;

			charset = 0;

			while(octets-- > 0) {

				charset = (charset << 8) | next();
			}
		} else {

			charset &= 0x7F;
		}
		skipQuote();

		int stop = (mData[end - 1] == 0) ? end - 1 : end;

		EncodedStringValue value = new EncodedStringValue(charset, Arrays.copyOfRange(mData, mPos, Math.max(mPos, stop)));

		mPos = end;

		return value;
	}

	/**
	 * Skips a short integer, a value-length prefixed value (long integers too) or a text string.
	 */
	private void skipValue() {

		int b = mData[mPos] & 0xFF;

		if(b >= 0x80) {

			mPos++;

		} else if(b <= 31) {

			int length = readLength();

			mPos += length;

		} else {

			readText();
		}
	}
}
