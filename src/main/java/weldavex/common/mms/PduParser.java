package weldavex.common.mms;

public class PduParser {

	public PduHeaders parseHeaders(byte[] pdu) {
		return null;
	}
}
