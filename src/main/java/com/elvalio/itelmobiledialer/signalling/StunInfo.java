/*
 * Holds the settings a client receives about its service: the switch server address and port, the
 * addresses of other servers, audio and transport options, feature flags, and lists such as access
 * numbers, countries and languages. The fields are public and have no setters, so other classes
 * fill them in. The constructor calls reset to set defaults. The invalid checks treat an empty
 * address buffer or a zero int as not yet received, and StunSendThread polls isSwitchIpInvalid
 * this way to learn when an answer has arrived.
 */
package com.elvalio.itelmobiledialer.signalling;

import com.elvalio.itelmobiledialer.util.ByteArray;

import java.io.Serializable;
import java.util.ArrayList;

public class StunInfo implements Serializable

{

    private static final long serialVersionUID = 1L;
    /**
     * The HEADER
     */
    public ByteArray HEADER;

    /**
     * The FOOTER
     */
    public ByteArray FOOTER;

    /**
     * The RTP header
     */
    public ByteArray RTP_HEADER;
    /**
     * The IP address and port of the SWITCH Server.
     */
    public ByteArray SWITCH_IP;
    public int SWITCH_PORT, switchIPInt, audioSetting, rateServerIP, rateServerPort, mobileTopUpServerIP, mobileTopUpServerPort;
    public int outboundServerIP, outboundServerPort, balanceServerIP, balanceServerPort, smsServerIP, smsServerPort;
    public boolean useXorEncoding;
    public int byteSaver, useOneByteSequence, useXorRTP, sendDummyBigFrame, OUTGOING_FRAME_PER_PACKET, duplicateOutgoingPacket;
    /**
     * randomOutgoingPacket is the only volatile field, so a change to it made on one thread is
     * seen by others without locking.
     */
    public volatile boolean randomOutgoingPacket;
    public int jitterBufferLength;
    public boolean useTCPforRTP, useTCPforSignaling, allowIncomingCall, allowIMEISend;
    public boolean VOIP = false;
    public boolean SMS = false;
    public boolean TOPUP = false;
    public boolean IM = false;
    public boolean CALLTHROUGH = false;
    public boolean AUTO_PROVISION = false;
    public boolean CALLBACK = false;
    public boolean LOCATION = false;
    public boolean ADVERTISEMENT = false;
    public boolean VAS = false;

    public boolean FAX = false;

    public boolean VIDEO = false;
    public boolean IVR = false;
    public boolean RATE = false;
    public boolean SUPPORT = false;
    public int DID_DTMF_DELAY;

    public int DID_AUTHENTICATION_TYPE;
    public boolean DID_HAS_HASH_AFTER_PIN, DID_HAS_HASH_AFTER_PASS, DID_HAS_HASH_AFTER_LANGUAGE, DID_HAS_HASH_AFTER_DIALED;

    public ByteArray operatorName;
    public ArrayList operatorWebsite;
    /**
     * These lists are created only at declaration, so reset leaves their contents in place. Only a
     * new instance starts with them empty.
     */
    public ArrayList accessNumbers = new ArrayList();
    public ArrayList country = new ArrayList();
    public ArrayList languageId = new ArrayList();
    public ArrayList language = new ArrayList();

    public ArrayList advertisementTexts = new ArrayList();

    public int ADVERTISEMENT_DELAY;
    public ByteArray imeiNumber, autoUpdateUrl, defaultAccessNumber, defaultLanguage, keys;
    public ByteArray IVR_EXTENSION, SUPPORT_EXTENSION;

    public ByteArray AUTOSIGNUP_IP;
    public int AUTOSIGNUP_PORT, signupInt;

    public StunInfo() {
        reset();
    }

    /**
     * HEADER, FOOTER and RTP_HEADER are null after reset until assigned, so the three length
     * getters return 0 for null instead of throwing.
     */
    public int getFooterLength() {
        return FOOTER == null ? 0 : FOOTER.length;
    }

    public int getHeaderLength() {
        return HEADER == null ? 0 : HEADER.length;
    }

    public int getRtpHeaderLength() {
        return RTP_HEADER == null ? 0 : RTP_HEADER.length;
    }

    /**
     * Returns true only when both the IP and the port are missing. For example, an empty SWITCH_IP
     * with SWITCH_PORT 5060 gives false.
     */
    public boolean invalidSwitchIpAndPort() {
        return (isSwitchIpInvalid() && isSwitchPortInvalid());
    }

    /**
     * reset always allocates AUTOSIGNUP_IP and SWITCH_IP, so these length checks cannot meet null
     * unless a caller assigns null.
     */
    public boolean isAutoSignupIpInvalid() {
        return AUTOSIGNUP_IP.length == 0;
    }

    public boolean isSwitchIpIntAndPortInvalid() {
        return (isSwitchIpIntInvalid() && isSwitchPortInvalid());
    }

    public boolean isSwitchIpIntInvalid() {
        return switchIPInt == 0;
    }

    public boolean isSwitchIpInvalid() {
        return SWITCH_IP.length == 0;
    }

    public boolean isSwitchPortInvalid() {
        return SWITCH_PORT == 0;
    }

    /**
     * Buffers are replaced with new empty ones of fixed capacity, so a reference to an old buffer
     * held elsewhere keeps the old content. Some fields are not touched and keep their previous
     * values: the server IP ints, switchIPInt, RATE, SUPPORT, the DID_ settings,
     * ADVERTISEMENT_DELAY, AUTOSIGNUP_PORT and signupInt.
     */
    public void reset() {

        AUTOSIGNUP_IP = new ByteArray(50);
        SWITCH_IP = new ByteArray(50);

        IVR_EXTENSION = new ByteArray(16);
        SUPPORT_EXTENSION = new ByteArray(16);

        operatorName = new ByteArray(50);
        operatorWebsite = new ArrayList();

        HEADER = null;
        FOOTER = null;
        RTP_HEADER = null;

        imeiNumber = new ByteArray(20);
        autoUpdateUrl = new ByteArray(100);

        defaultAccessNumber = new ByteArray(20);
        defaultLanguage = new ByteArray(20);
        // default key (placeholder bytes)
        keys = new ByteArray(7);
        keys.arr[0] = 0;
        keys.arr[1] = 0;
        keys.arr[2] = 0;
        keys.arr[3] = 0;
        keys.arr[4] = 0;
        keys.arr[5] = 0;
        keys.arr[6] = 0;
        keys.length = 7;

        useTCPforRTP = false;
        useTCPforSignaling = false;
        jitterBufferLength = 5;
        randomOutgoingPacket = false;
        duplicateOutgoingPacket = 0;
        OUTGOING_FRAME_PER_PACKET = 4;

        SWITCH_PORT = 0;
        this.SWITCH_IP.reset();
        audioSetting = 0;
        // allowIncomingCall defaults to true, unlike the other boolean options, which all default
        // to false.
        allowIncomingCall = true;
        allowIMEISend = false;
        IVR_EXTENSION.reset();
        rateServerPort = 0;
        mobileTopUpServerPort = 0;
        outboundServerPort = 0;
        balanceServerPort = 0;
        smsServerPort = 0;
        useXorEncoding = false;
        byteSaver = 0;
        useOneByteSequence = 0;
        useXorRTP = 0;
        sendDummyBigFrame = 0;
        VOIP = false;
        SMS = false;
        TOPUP = false;
        IM = false;
        CALLTHROUGH = false;
        AUTO_PROVISION = false;
        CALLBACK = false;
        LOCATION = false;
        ADVERTISEMENT = false;
        VAS = false;
        FAX = false;


        VIDEO = false;
        IVR = false;

    }


}
