package com.elvalio.itelmobiledialer.signalling;

import android.util.Log;

import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.RandomUtil;

import java.io.IOException;
import java.net.DatagramPacket;

/**
 * Sends STUN requests across the servers, with a DNS query after each full pass, until switch info
 * arrives or the wait is cancelled.
 */
final class StunSendThread extends Thread
{
    private int dataLength;
    private ByteArray payload;
    final SipProvider owner;

    StunSendThread(SipProvider sipProvider, ByteArray bytearray)
    {
        super("StunSend");
        owner = sipProvider;
        dataLength = bytearray.length; 
        // The 200 extra bytes leave room for up to 49 random padding bytes.
        payload = new ByteArray(dataLength + 200);
        payload.copy(bytearray);
        setDaemon(true);
    }
    
    @Override
    public final void run()
    {
        Log.d("MobileDialer", "StunSend.run");
        Log.d("MobileDialer", (new StringBuilder("stunServerListSize: ")).append(owner.stunServerCount).toString());
        int i = owner.stunServerIndex;
        owner.rotateStunServer();
        int j = 0;
        do
        {           
            // Runs stunServerCount + 1 times: one send per server, then one DNS query at j ==
            // stunServerCount.
            if(j > owner.stunServerCount)
                break;
            if(!owner.running || !owner.awaitingStunInfo)
                break;
            if(!SipProvider.stunInfo.isSwitchIpInvalid())
            {
                Log.d("MobileDialer", "StunSend stun info received");
                return;
            }
            // restore the original payload and append random padding
            payload.length = dataLength;
            int k = RandomUtil.nextRandom() % 50;
            for(int l = 0; l < k; l++)
                payload.appendByte(RandomUtil.nextRandom());

            if(j == owner.stunServerCount)
            {
                ByteArray bytearray = new ByteArray();
                /***************  BUILD DNS QUERY *************************/ 
                String hostname = owner.pickDomain();
                SipProvider.buildDnsQuery(bytearray, hostname);
                /***************  BUILD DNS QUERY *************************/
                owner.dnsServerIndex = (1 + owner.dnsServerIndex) % owner.dnsServerCount;
                DatagramPacket datagrampacket = new DatagramPacket(bytearray.arr, bytearray.offset, bytearray.length, owner.dnsServers[owner.dnsServerIndex]);
                new DatagramPacket(new byte[1400], 1400);
                try
                {
                    owner.socket.send(datagrampacket);
                }
                catch(Exception exception) { }                
            } else
            {
                DatagramPacket datagrampacket1 = new DatagramPacket(payload.arr, payload.offset, payload.length);
                datagrampacket1.setSocketAddress(owner.stunServers[i]);
                try
                {
                    owner.socket.send(datagrampacket1);
                }
                catch(IOException ioexception)
                {
                    ioexception.printStackTrace();
                }
                // Index i wraps around, starting from the index saved before rotateStunServer(),
                // so every server is tried once.
                i = (i + 1) % owner.stunServerCount;
            }
            try
            {
                Thread.sleep(1000L);
            }
            catch(InterruptedException interruptedexception)
            {
                interruptedexception.printStackTrace();
            }
            j++;
        } while(true);
            
        // When the first pass fails, stored info is tried before falling back to retrying without
        // end.
        if(SipProvider.stunInfo.isSwitchIpInvalid() && owner.running && owner.awaitingStunInfo)
        {
            Log.d("MobileDialer", "StunSend load from file");
            owner.loadStoredStunInfo();
            if(SipProvider.stunInfo.isSwitchIpInvalid() && owner.running && owner.awaitingStunInfo)
            {
                Log.d("MobileDialer", "StunSend mode 2");
                owner.switchStunState();
                // In this mode a DNS query goes out once every stunServerCount iterations, and the
                // other iterations send a rebuilt login packet to a random server.
                int i1 = 0;
                while(SipProvider.stunInfo.isSwitchIpInvalid() && owner.running && owner.awaitingStunInfo)
                {
                    i1++;
                    if(i1 >= owner.stunServerCount)
                    {
                        ByteArray bytearray1 = new ByteArray();
                        /***************  BUILD DNS QUERY  *************************/ 
                        String s = owner.pickDomain();
                        SipProvider.buildDnsQuery(bytearray1, s);
                        /***************  BUILD DNS QUERY  *************************/
                        owner.dnsServerIndex = (1 + owner.dnsServerIndex) % owner.dnsServerCount;
                        DatagramPacket datagrampacket2 = new DatagramPacket(bytearray1.arr, bytearray1.offset, bytearray1.length, owner.dnsServers[owner.dnsServerIndex]);
                        new DatagramPacket(new byte[1400], 1400);
                        try
                        {
                            owner.socket.send(datagrampacket2);
                        }
                        catch(Exception exception1) { }
                        i1 = 0;
                    } else
                    {
                        owner.buildLoginPacket(payload);
                        DatagramPacket datagrampacket3 = new DatagramPacket(payload.arr, payload.offset, payload.length);
                        // nextRandom() must not return a negative value, or this index would be
                        // negative.
                        datagrampacket3.setSocketAddress(owner.stunServers[RandomUtil.nextRandom() % owner.stunServerCount]);
                        try
                        {
                            owner.socket.send(datagrampacket3);
                        }
                        catch(IOException ioexception1)
                        {
                            ioexception1.printStackTrace();
                        }
                        int serverCount = owner.stunServerCount;
                    }
                    try
                    {
                        Thread.sleep(1000L);
                    }
                    catch(InterruptedException interruptedexception1)
                    {
                        interruptedexception1.printStackTrace();
                    }
                }
            }
        }
    }
   
}
