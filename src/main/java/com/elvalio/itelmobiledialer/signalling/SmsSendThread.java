/*
 * Builds one SMS request datagram from the owner's credentials and the given recipient and text,
 * sends it to owner.smsServerAddress, and reports a failure if owner.smsProcessed is still false
 * after the wait. The packet is a 4-byte header followed by fields. Each field is the byte 1, a
 * field id, a big-endian 16-bit length and then the bytes. Success depends on another thread
 * setting owner.smsProcessed while this one sleeps.
 */
package com.elvalio.itelmobiledialer.signalling;

import android.text.Html;
import android.util.Log;

import com.elvalio.itelmobiledialer.data.SmsRecord;
import com.elvalio.itelmobiledialer.util.ByteArray;

final class SmsSendThread extends Thread
{
    final SipProvider owner;
    private String recipient;
    private String text;

    public SmsSendThread(SipProvider sipProvider, String recipient, String text)
    {
        super();
        owner = sipProvider;
        // The flag is cleared in the constructor, on the caller's thread. This way a flag left
        // true by an earlier SMS cannot count as the reply to this one.
        owner.smsProcessed = false;
        this.recipient = recipient;
        this.text = text; 
    }
   
    @Override
    public final void run()
    {
        // run() replaces owner.smsRecord, so a second SMS thread started meanwhile would overwrite
        // the record this one later logs.
        owner.smsRecord = new SmsRecord();
        owner.smsRecord.number = recipient;
        owner.smsRecord.time = System.currentTimeMillis();
        owner.smsRecord.message = text;

         
        // header: two type bytes, then a two-byte length filled in below
        ByteArray bytearray = new ByteArray(1400);
        bytearray.appendByte(SipProvider.KIND_SMS);
        bytearray.appendByte(SipProvider.REQUEST);
        // These two zero bytes are placeholders for the length, which is only known once every
        // field is appended.
        bytearray.appendByte(0).appendByte(0);

        // account id
        bytearray.appendByte(1);
        bytearray.appendByte(SipProvider.FIELD_ACCOUNT_ID);
        // Lengths are written high byte first. For example, a 300-byte value gives 0x01 then 0x2C.
        // A length above 65535 loses its upper bits.
        bytearray.appendByte(0xff & (owner.accountId.length >> 8));
        bytearray.appendByte(0xff & owner.accountId.length);
        bytearray.append(owner.accountId);

        // user name
        bytearray.appendByte(1);
        bytearray.appendByte(SipProvider.FIELD_USER_NAME);
        bytearray.appendByte(0xff & (owner.userName.length >> 8));
        bytearray.appendByte(0xff & owner.userName.length);
        bytearray.append(owner.userName);

        // password
        if(owner.dialerService.isPasswordRequired())
        {
            bytearray.appendByte(1);
            bytearray.appendByte(SipProvider.FIELD_PASSWORD);
            bytearray.appendByte(0xff & (owner.password.length >> 8));
            bytearray.appendByte(0xff & owner.password.length);
            bytearray.append(owner.password);
        }

        // display name, falling back to the user name
        if(owner.displayName.length == 0)
        {
            bytearray.appendByte(1);
            bytearray.appendByte(SipProvider.FIELD_DISPLAY_NAME);
            bytearray.appendByte(0xff & (owner.userName.length >> 8));
            bytearray.appendByte(0xff & owner.userName.length);
            bytearray.append(owner.userName);
        } 
        else
        {
            bytearray.appendByte(1);
            bytearray.appendByte(SipProvider.FIELD_DISPLAY_NAME);
            bytearray.appendByte(0xff & (owner.displayName.length >> 8));
            bytearray.appendByte(0xff & owner.displayName.length);
            bytearray.append(owner.displayName);
        }

        // recipient number
        bytearray.appendByte(1);
        bytearray.appendByte(SipProvider.FIELD_RECIPIENT);
        ByteArray field = new ByteArray(recipient);
        bytearray.appendByte(0xff & (field.length >> 8));
        bytearray.appendByte(0xff & field.length);
        bytearray.append(field);

        // message text
        bytearray.appendByte(1);
        bytearray.appendByte(SipProvider.FIELD_MESSAGE);
        field = new ByteArray(text);
        bytearray.appendByte(0xff & (field.length >> 8));
        bytearray.appendByte(0xff & field.length);
        bytearray.append(field);

        // The stored length counts everything after the 4 header bytes. For example, a 60-byte
        // packet stores 56 as 0x00, 0x38.
        bytearray.arr[2] = (byte)(0xff & (bytearray.length - 4 >> 8));
        bytearray.arr[3] = (byte)(0xff & (bytearray.length - 4));
        Log.d("MobileDialer", "Send SMS packet: " + bytearray.toString());

        // sleep normally returns, so the break ends the loop after the first send. Further sends,
        // up to three in all, happen only when sleep throws. Each attempt passes sendLoginPacket a
        // new copy, which leaves bytearray as it was built.
        for(int i = 0; i < 3; i++) 
        {
            ByteArray sendCopy = new ByteArray(1400);
            sendCopy.copy(bytearray);
            owner.sendLoginPacket(owner.socket, sendCopy, owner.smsServerAddress);
            try
            {
                Thread.sleep(3000L);
                break;
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }
        }        

        // Only the failure case is handled here: the user sees a message and the record is logged
        // with status 1.
        if(!owner.smsProcessed)
        {
            String message = Html.fromHtml("<p>SMS could not be sent to " + recipient + "</p>" + "<p>No response from Server!!</p>").toString();
            owner.dialerService.showMessage(message);
            owner.smsRecord.status = 1;
            owner.callLogger.logSms(owner.smsRecord);
        }
    }
 
}
