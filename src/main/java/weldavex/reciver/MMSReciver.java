/*
 * Parses the raw PDU bytes in the "data" extra and acts only on notification indications of an
 * incoming MMS. For those it checks the sender against the SMS block list. A match aborts the
 * broadcast and reports an SMS block, with a body built from "MMS" plus the subject when there is
 * one. Any exception from parsing, lookup or reporting is caught and dropped, so the broadcast
 * then continues unaborted.
 */
package weldavex.reciver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import weldavex.common.DataBase;
import weldavex.common.mms.EncodedStringValue;
import weldavex.common.mms.PduHeaders;
import weldavex.common.mms.PduParser;
import weldavex.service.BlockerService;

public class MMSReciver extends BroadcastReceiver {
    private BlockerService mBlockerService = null;

    public MMSReciver(BlockerService service) {
        mBlockerService = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            PduParser parser = new PduParser();
            PduHeaders headers = parser.parseHeaders(intent.getByteArrayExtra("data"));

            // notification indication of an incoming MMS
            if (headers != null && headers.getMessageType() == PduParser.NOTIFICATION_IND) {
                // Both values stay null when their header is absent; a null sender is still passed
                // to isSMSBlocked.
                String phoneNo = null;
                String subject = null;

                EncodedStringValue encodedFrom = headers.getFrom();
                if (encodedFrom != null) {
                    // "+123/TYPE=PLMN" names the address type after the number; the lists hold
                    // the number alone.
                    phoneNo = encodedFrom.getString().replaceFirst("/TYPE=.*$", "");
                }

                EncodedStringValue encodedSubject = headers.getSubject();
                if (encodedSubject != null) {
                    subject = encodedSubject.getString();
                }

                if (mBlockerService.isSMSBlocked(phoneNo)) {
                    // abortBroadcast only takes effect when this receiver gets an ordered
                    // broadcast; it stops receivers of lower priority from seeing the
                    // notification.
                    this.abortBroadcast();
                    String msgBody = "MMS";
                    if (subject != null) {
                        // With subject "Hi", for example, the body becomes "MMS\nSubject: Hi";
                        // with no subject it is just "MMS".
                        msgBody += "\nSubject: " + subject;
                    }

                    mBlockerService.blockedAction(DataBase.SMS_BLOCKED, phoneNo, msgBody);
                }
            }
        } catch (Exception e) {}
    }
}
