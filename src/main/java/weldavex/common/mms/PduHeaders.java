package weldavex.common.mms;

public class PduHeaders {

	public int getMessageType() {
		return 0;
	}

	public EncodedStringValue getFrom() {
		return null;
	}

	public EncodedStringValue getSubject() {
		return null;
	}
}
