package weldavex.common.mms;

/**
 * The MMS headers that PduParser keeps.
 */
public class PduHeaders {

	int mMessageType = 0;
	EncodedStringValue mFrom = null;
	EncodedStringValue mSubject = null;

	/**
	 * The message type octet; PduParser.NOTIFICATION_IND is m-notification-ind.
	 */
	public int getMessageType() {

		return mMessageType;
	}

	/**
	 * The sender, or null when the PDU has none or the relay inserts it.
	 */
	public EncodedStringValue getFrom() {

		return mFrom;
	}

	public EncodedStringValue getSubject() {

		return mSubject;
	}
}
