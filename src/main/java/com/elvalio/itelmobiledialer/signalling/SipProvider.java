/*
 * Runs the app's signalling over one UDP socket. start opens the socket, starts SipReceiveThread,
 * whose datagrams arrive at onPacketReceived, and starts StunSendThread with a login request that
 * is already built. A login reply that carries the switch and SMS server addresses is published as
 * stunInfo and saved to a private file, which loadStoredStunInfo can read back later. sendSms
 * starts one SmsSendThread for each message, and an SMS reply logs the pending smsRecord as
 * confirmed. The volatile fields are written from whichever thread calls start, stop or a reply
 * handler, so each write is seen at once on every other thread.
 */
package com.elvalio.itelmobiledialer.signalling;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.util.Log;

import com.elvalio.itelmobiledialer.data.CallLogger;
import com.elvalio.itelmobiledialer.data.SmsRecord;
import com.elvalio.itelmobiledialer.dialer.DialerService;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.RandomUtil;
import com.elvalio.mobiledialer.fonogulf.fouru_tell_60762.R;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * The signalling engine: one UDP socket, the receive loop, STUN discovery of the switch and SMS
 * sending. A packet is two type bytes (the kind, then request or reply), a two-byte big-endian
 * length of what follows, then fields of 1, a field number, a two-byte length and the data.
 */
public class SipProvider
{
    /**
     * Byte 0 of a packet, the kind of exchange; onPacketReceived acts only on replies of these two
     * kinds.
     */
    public static final int KIND_SMS = 1;
    public static final int KIND_LOGIN = 2;
    /**
     * Byte 1 of a packet; incoming requests are ignored.
     */
    public static final int REQUEST = 1;
    public static final int REPLY = 2;

    /**
     * Field numbers: appendField writes them as the second byte of each field, and field() matches
     * on them.
     */
    public static final int FIELD_RECIPIENT = 2;
    public static final int FIELD_MESSAGE = 3;
    public static final int FIELD_ACCOUNT_ID = 4;
    public static final int FIELD_USER_NAME = 5;
    public static final int FIELD_DISPLAY_NAME = 6;
    public static final int FIELD_PASSWORD = 7;
    /** Four address bytes, then a two-byte port. */
    public static final int FIELD_SWITCH_ADDRESS = 8;
    /**
     * Uses the same six-byte layout as FIELD_SWITCH_ADDRESS; onStunReply rejects either field at
     * any other length.
     */
    public static final int FIELD_SMS_SERVER_ADDRESS = 9;

    /**
     * A name in the app's private file storage: onStunReply writes the serialized StunInfo there,
     * and loadStoredStunInfo reads it back.
     */
    private static final String STUN_INFO_FILE = "stun_info";

    /** What the last STUN reply, or the stored info, gave. */
    public static volatile StunInfo stunInfo = new StunInfo();

    volatile boolean running;
    /**
     * True from start until a valid login reply arrives or stop runs.
     */
    volatile boolean awaitingStunInfo;
    DatagramSocket socket;

    /**
     * Filled once by the constructor from the settings; stunServerCount and dnsServerCount hold
     * the array lengths.
     */
    InetSocketAddress[] stunServers;
    int stunServerCount;
    /**
     * Index of the STUN server to use next; rotateStunServer moves it forward and wraps it round.
     */
    int stunServerIndex;
    private String[] domains;
    InetSocketAddress[] dnsServers;
    int dnsServerCount;
    int dnsServerIndex;
    /** 1 while the STUN servers are tried in turn, 2 once StunSendThread has fallen back. */
    volatile int stunState = 1;

    /**
     * Set by useStunInfo from a reply or from the stored info, and null until one of them has run.
     */
    volatile SocketAddress smsServerAddress;
    /**
     * Set when any SMS reply arrives, whatever it contains.
     */
    volatile boolean smsProcessed;
    /**
     * The message awaiting confirmation; onSmsReply logs whatever record is here when the reply
     * comes.
     */
    volatile SmsRecord smsRecord;

    /**
     * Each holds the UTF-8 bytes of the matching setting, ready to be copied into login fields.
     */
    ByteArray accountId;
    ByteArray userName;
    ByteArray password;
    ByteArray displayName;

    final DialerService dialerService;
    final CallLogger callLogger;

    public SipProvider(DialerService service)
    {
        dialerService = service;
        callLogger = new CallLogger(service);
        // Settings are read only here, so a later change takes effect only with a new SipProvider;
        // each setting falls back to its resource default while it is unset.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(service);
        Resources res = service.getResources();
        accountId = new ByteArray(prefs.getString("account_id", res.getString(R.string.default_account_id)));
        userName = new ByteArray(prefs.getString("user_name", res.getString(R.string.default_user_name)));
        password = new ByteArray(prefs.getString("password", res.getString(R.string.default_password)));
        displayName = new ByteArray(prefs.getString("display_name", res.getString(R.string.default_display_name)));

        stunServers = addresses(prefs.getString("stun_servers", res.getString(R.string.default_stun_servers)));
        stunServerCount = stunServers.length;
        dnsServers = addresses(prefs.getString("dns_servers", res.getString(R.string.default_dns_servers)));
        dnsServerCount = dnsServers.length;
        // Split on commas only; pickDomain trims an entry when it picks it.
        domains = prefs.getString("dns_domains", res.getString(R.string.default_dns_domains)).split(",");
    }

    /** The addresses of a comma separated list of host:port. */
    private static InetSocketAddress[] addresses(String list)
    {
        String[] servers = list.split(",");
        InetSocketAddress[] addresses = new InetSocketAddress[servers.length];
        for (int i = 0; i < servers.length; i++)
        {
            String server = servers[i].trim();
            // The last colon separates host from port, so the entry host:3478 gives host and port
            // 3478. An entry with no colon gives -1, and substring throws
            // StringIndexOutOfBoundsException.
            int colon = server.lastIndexOf(':');
            // This InetSocketAddress constructor tries to resolve the host name at once.
            addresses[i] = new InetSocketAddress(server.substring(0, colon), Integer.parseInt(server.substring(colon + 1)));
        }
        return addresses;
    }

    /** Opens the socket and starts the receive loop and STUN discovery. */
    public void start() throws SocketException
    {
        // The no-argument constructor binds the socket to any free local port.
        socket = new DatagramSocket();
        // lets the receive loop see running turn false
        socket.setSoTimeout(1000);
        // The flags and stunInfo are set before either thread starts, so both threads begin with
        // this run's state.
        running = true;
        awaitingStunInfo = true;
        stunInfo.reset();
        ByteArray login = new ByteArray();
        // Built once here and handed to StunSendThread.
        buildLoginPacket(login);
        new SipReceiveThread(this).start();
        new StunSendThread(this, login).start();
    }

    public void stop()
    {
        running = false;
        awaitingStunInfo = false;
        // socket is null if start was never called or if the DatagramSocket constructor threw;
        // closing it makes a receive that is blocked on it throw SocketException.
        if (socket != null)
            socket.close();
    }

    public void sendSms(String recipient, String text)
    {
        // Each call starts its own SmsSendThread and returns at once.
        new SmsSendThread(this, recipient, text).start();
    }

    /** The next discovery starts at the following server. */
    void rotateStunServer()
    {
        // With three servers the index runs 0, 1, 2, 0.
        stunServerIndex = (stunServerIndex + 1) % stunServerCount;
    }

    String pickDomain()
    {
        // nextRandom is never negative, so the remainder is always a valid index: with two domains
        // it is 0 or 1.
        return domains[RandomUtil.nextRandom() % domains.length].trim();
    }

    void switchStunState()
    {
        stunState = 2;
        Log.d("MobileDialer", "STUN state 2: login to random servers");
    }

    /** Writes a standard DNS query (RFC 1035) for the A record of hostname. */
    static void buildDnsQuery(ByteArray b, String hostname)
    {
        b.reset();
        int id = RandomUtil.nextRandom();
        // The 12-byte header starts with the query id, taken from the random value's two low bytes
        // and written high byte first, since appendByte keeps only the low byte of its argument.
        b.appendByte(id >> 8).appendByte(id);
        // flags: recursion desired; one question, no other records
        b.appendByte(1).appendByte(0);
        // The question count is 1; the six zero bytes that follow are the answer, authority and
        // additional counts.
        b.appendByte(0).appendByte(1);
        for (int i = 0; i < 6; i++)
            b.appendByte(0);
        // Each label is written as its length byte followed by its UTF-8 bytes, so ab.cd becomes 2
        // a b 2 c d, and the zero byte below ends the name.
        for (String label : hostname.split("\\."))
        {
            ByteArray bytes = new ByteArray(label);
            b.appendByte(bytes.length).append(bytes);
        }
        b.appendByte(0);
        // type A, class IN
        b.appendByte(0).appendByte(1).appendByte(0).appendByte(1);
    }

    /** Rebuilds b as the login request. */
    void buildLoginPacket(ByteArray b)
    {
        // reset lets the caller reuse one buffer; the two zero length bytes hold the place until
        // setLength fills them in after the fields.
        b.reset();
        b.appendByte(KIND_LOGIN).appendByte(REQUEST).appendByte(0).appendByte(0);
        appendField(b, FIELD_ACCOUNT_ID, accountId);
        appendField(b, FIELD_USER_NAME, userName);
        // The password field is sent only while the password_required setting is on.
        if (dialerService.isPasswordRequired())
            appendField(b, FIELD_PASSWORD, password);
        // An empty display name falls back to the user name.
        appendField(b, FIELD_DISPLAY_NAME, displayName.length == 0 ? userName : displayName);
        setLength(b);
    }

    public static void appendField(ByteArray b, int field, ByteArray value)
    {
        // The marker byte 1, the field number, then the value length high byte first: a 3-byte
        // value gives 01, the field number, 00 03, then its bytes.
        b.appendByte(1).appendByte(field).appendByte(value.length >> 8).appendByte(value.length).append(value);
    }

    /** Stores the length of what follows the 4-byte header in bytes 2 and 3. */
    public static void setLength(ByteArray b)
    {
        // Subtraction binds tighter than the shift, so an 11-byte packet (the header plus one
        // 7-byte field) gets 00 and 07.
        b.arr[b.offset + 2] = (byte) (b.length - 4 >> 8);
        b.arr[b.offset + 3] = (byte) (b.length - 4);
    }

    /** The data of the packet's field of that number, or null where it has none or is malformed. */
    public static ByteArray field(ByteArray packet, int field)
    {
        // Too short for the header, so there are no fields to read.
        if (packet.length < 4)
            return null;
        byte[] a = packet.arr;
        // The end is the declared length plus the 4-byte header, capped at the bytes actually
        // held, so a larger declared length cannot send reads past the received data.
        int end = Math.min(packet.length, 4 + ((a[packet.offset + 2] & 0xff) << 8 | a[packet.offset + 3] & 0xff));
        int pos = 4;
        // Scanning stops at the first field whose marker byte is not 1, or when fewer than 4 bytes
        // remain.
        while (pos + 4 <= end && a[packet.offset + pos] == 1)
        {
            int type = a[packet.offset + pos + 1] & 0xff;
            int len = (a[packet.offset + pos + 2] & 0xff) << 8 | a[packet.offset + pos + 3] & 0xff;
            // A field that runs past the end makes the whole packet count as malformed.
            if (pos + 4 + len > end)
                return null;
            if (type == field)
            {
                // The data is copied out, so the result stays valid after the receive buffer is
                // reused. For example, after the header 02 02 00 0a, the field 01 08 00 06 plus
                // six bytes ends at 14, which is exactly the end, so field(packet, 8) returns
                // those six bytes.
                ByteArray value = new ByteArray(len);
                System.arraycopy(a, packet.offset + pos + 4, value.arr, 0, len);
                value.length = len;
                return value;
            }
            pos += 4 + len;
        }
        return null;
    }

    void sendLoginPacket(DatagramSocket s, ByteArray b, SocketAddress address)
    {
        try
        {
            // Any failure, including a send on a closed socket, is printed and swallowed, so the
            // caller is not told.
            s.send(new DatagramPacket(b.arr, b.offset, b.length, address));
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /** Called by SipReceiveThread with each datagram; b is reused once this returns. */
    void onPacketReceived(ByteArray b, SocketAddress from)
    {
        // Shorter than the header, so it is dropped.
        if (b.length < 4)
            return;
        // The bytes are read as signed values, which makes no difference for 1 and 2; every other
        // combination, including every request, is ignored.
        int kind = b.arr[b.offset];
        int direction = b.arr[b.offset + 1];
        if (kind == KIND_LOGIN && direction == REPLY)
            onStunReply(b);
        else if (kind == KIND_SMS && direction == REPLY)
            onSmsReply();
    }

    private void onStunReply(ByteArray b)
    {
        ByteArray switchAddress = field(b, FIELD_SWITCH_ADDRESS);
        ByteArray smsAddress = field(b, FIELD_SMS_SERVER_ADDRESS);
        // Both fields must be present and exactly six bytes long; otherwise the reply is ignored
        // and awaitingStunInfo stays true.
        if (switchAddress == null || switchAddress.length != 6 || smsAddress == null || smsAddress.length != 6)
            return;
        // A fresh StunInfo is filled in and only then published, so anyone reading stunInfo sees
        // either the old info or the complete new info.
        StunInfo info = new StunInfo();
        info.switchIPInt = toInt(switchAddress, 0, 4);
        // For example, the bytes 1f 90 give port 8080.
        info.SWITCH_PORT = toInt(switchAddress, 4, 2);
        // SWITCH_IP gets the address in dotted text form.
        info.SWITCH_IP.append(new ByteArray(toAddress(info.switchIPInt, info.SWITCH_PORT).getAddress().getHostAddress()));
        info.smsServerIP = toInt(smsAddress, 0, 4);
        info.smsServerPort = toInt(smsAddress, 4, 2);
        useStunInfo(info);
        // Cleared after useStunInfo, so smsServerAddress is already set by the time the flag goes
        // false.
        awaitingStunInfo = false;
        try
        {
            // Saved for loadStoredStunInfo; a failed write is printed, and the info in memory
            // stays in use.
            ObjectOutputStream out = new ObjectOutputStream(dialerService.openFileOutput(STUN_INFO_FILE, Context.MODE_PRIVATE));
            out.writeObject(info);
            out.close();
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }

    private void onSmsReply()
    {
        smsProcessed = true;
        // Read once, because another thread may replace the field meanwhile; if there is no
        // record, smsProcessed is still set but nothing is logged.
        SmsRecord record = smsRecord;
        if (record != null)
        {
            // 0 marks the message as confirmed by the server.
            record.status = 0;
            callLogger.logSms(record);
        }
    }

    /** Takes the info that the last STUN reply stored, where there is one. */
    void loadStoredStunInfo()
    {
        try
        {
            // Any failure, such as no file yet or unreadable contents, is logged and leaves the
            // current info unchanged.
            ObjectInputStream in = new ObjectInputStream(dialerService.openFileInput(STUN_INFO_FILE));
            useStunInfo((StunInfo) in.readObject());
            in.close();
        }
        catch (Exception exception)
        {
            Log.d("MobileDialer", "No stored STUN info: " + exception);
        }
    }

    private void useStunInfo(StunInfo info)
    {
        // Both fields are volatile, so other threads see each write at once; smsServerAddress
        // changes first.
        smsServerAddress = toAddress(info.smsServerIP, info.smsServerPort);
        stunInfo = info;
    }

    private static int toInt(ByteArray b, int from, int count)
    {
        int value = 0;
        for (int i = 0; i < count; i++)
            value = value << 8 | b.arr[b.offset + from + i] & 0xff;
        return value;
    }

    private static InetSocketAddress toAddress(int ip, int port)
    {
        try
        {
            // The shifts and byte casts take the int apart high byte first, the reverse of toInt.
            return new InetSocketAddress(InetAddress.getByAddress(new byte[] { (byte) (ip >> 24), (byte) (ip >> 16), (byte) (ip >> 8), (byte) ip }), port);
        }
        catch (UnknownHostException exception)
        {
            // four bytes are always a valid address
            throw new IllegalStateException(exception);
        }
    }
}
