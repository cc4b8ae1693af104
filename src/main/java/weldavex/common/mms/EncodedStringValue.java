package weldavex.common.mms;

public class EncodedStringValue {

	public String getString() {
		return null;
	}
}
