/*
 * Stand-in for the device's hidden telephony interface (com.android.internal.telephony.ITelephony).
 * It holds only the four methods the app calls, so that the code compiles and, under the test
 * runner that loads it, behaves as on a device that offers no such service.
 */
package com.android.internal.telephony;

import android.os.RemoteException;

public interface ITelephony {

	boolean endCall() throws RemoteException;

	void answerRingingCall() throws RemoteException;

	boolean setRadio(boolean turnOn) throws RemoteException;

	void cancelMissedCallsNotification() throws RemoteException;
}
