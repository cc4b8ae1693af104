package weldavex.common.mms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class PduParserTest {

	// an m-notification-ind with the headers between head and tail: type, transaction id and version, then class, size, expiry and content location
	public static byte[] notificationInd(String headers) {
		String head = "\u008C\u0082\u0098T1\0\u008D\u0092";
		String tail = "\u008A\u0080\u008E\u0002\u000B\u00B8\u0088\u0005\u0081\u0003\u0001\u0051\u0080\u0083http://mmsc/1\0";
		return (head + headers + tail).getBytes(StandardCharsets.ISO_8859_1);
	}

	public static String from(String address) {
		return "\u0089" + (char)(address.length() + 2) + "\u0080" + address + "\0";
	}

	private static PduHeaders parse(String headers) {
		return new PduParser().parseHeaders(notificationInd(headers));
	}

	@Test
	public void readsFromWithAndWithoutAddress() {
		PduHeaders headers = parse(from("+15551234/TYPE=PLMN"));
		assertEquals(130, headers.getMessageType());
		assertEquals("+15551234/TYPE=PLMN", headers.getFrom().getString());
		assertNull(headers.getSubject());

		// insert-address token: the relay hides the sender
		headers = parse("\u0089\u0001\u0081\u0096Hi\0");
		assertNull(headers.getFrom());
		assertEquals("Hi", headers.getSubject().getString());
	}

	@Test
	public void readsSubjectWithAndWithoutCharset() {
		assertEquals("Hi", parse("\u0096Hi\0").getSubject().getString());
		// ISO-8859-1 (4) as a short integer
		assertEquals("Gr\u00FC\u00DFe", parse("\u0096\u0007\u0084Gr\u00FC\u00DFe\0").getSubject().getString());
		// UCS-2 (1000) as a long integer, with NULs inside the text
		assertEquals("Hi", parse("\u0096\u0008\u0002\u0003\u00E8\0H\0i\0" + from("123")).getSubject().getString());
	}

	@Test
	public void refusesCutShortOrOtherData() {
		byte[] pdu = notificationInd(from("5551234") + "\u0096Hi\0");
		for(int length = 0; length < pdu.length; length++) {
			assertNull("cut at " + length, new PduParser().parseHeaders(java.util.Arrays.copyOf(pdu, length)));
		}
		assertNull(new PduParser().parseHeaders("hello".getBytes()));
		assertNull(new PduParser().parseHeaders(null));
	}
}
