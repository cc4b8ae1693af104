/*
 * Plain holder for one blocking profile's settings, using int flags as booleans and notification
 * texts that default to the constants at the end.
 */
package weldavex.common;

import weldavex.service.BlockerService;

public class Profile {
	// profile name
	public long id;
	public String name;

	// blocking
	public String callBlockMethod = (String)BlockerService.mMethodItems[0];
	public int phonebookOnlyCall;
	public int blockHidden = 1;
	public int blockAllCalls;
	public int phonebookOnlyMsg;
	public int blockAllMsgs;

	// notification icon
	public int active;
	public int showNotificationCall = 1;
	public String callNotificationTitle = (String)mDefNotificationCallTitle;
	public String callNotificationText = (String)mDefNotificationCallText;
	public int showNotificationMsg = 1;
	public String msgNotificationTitle = (String)mDefNotificationMsgTitle;
	public String msgNotificationText = (String)mDefNotificationMsgText;

	// feedback
	public int playSoundCallBlocked;
	public int vibrateCallBlocked;
	public int callIconIndex;
	public int playSoundMsgBlocked;
	public int vibrateMsgBlocked;
	public int msgIconIndex;

	// default notification texts
	// %c - call counter
	// %m - message counter
	public static final CharSequence mDefNotificationCallTitle = "Call blocked";
	public static final CharSequence mDefNotificationCallText = "Calls: %c Messages: %m";
	public static final CharSequence mDefNotificationMsgTitle = "Message blocked";
	public static final CharSequence mDefNotificationMsgText = "Messages: %m Calls: %c";
}
