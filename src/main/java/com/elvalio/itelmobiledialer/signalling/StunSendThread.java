/*
 * Keeps sending a login payload until SipProvider.stunInfo holds a switch IP, the owner stops
 * running, or the owner stops awaiting stun info. Phase one sends once to each stun server in
 * turn, then sends one DNS query for a name from pickDomain. Phase two loads stored info and, if
 * that is still missing, switches state and then alternates login sends to random servers with DNS
 * queries, one per second, with no limit. This thread reads no replies; it only sends and polls
 * the shared static stunInfo.
 */
package com.elvalio.itelmobiledialer.signalling;

import android.util.Log;

import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.RandomUtil;

import java.io.IOException;
import java.net.DatagramPacket;

final class StunSendThread extends Thread
{
    private int dataLength;
    private ByteArray payload;
    final SipProvider owner;

    StunSendThread(SipProvider sipProvider, ByteArray loginPacket)
    {
        super("StunSend");
        owner = sipProvider;
        dataLength = loginPacket.length; 
        // The extra 200 bytes leave room for the up to 49 padding bytes added on each attempt.
        payload = new ByteArray(dataLength + 200);
        payload.copy(loginPacket);
        setDaemon(true);
    }
    
    @Override
    public final void run()
    {
        Log.d("MobileDialer", "StunSend.run");
        Log.d("MobileDialer", "stunServerListSize: " + owner.stunServerCount);
        // The index is read before rotateStunServer, so phase one starts at the server that was
        // current when the thread began.
        int serverIndex = owner.stunServerIndex;
        owner.rotateStunServer();
        int attempt = 0;
        do
        {           
            // Runs stunServerCount + 1 times: one send per server, then one DNS query at
            // attempt == stunServerCount.
            if(attempt > owner.stunServerCount)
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
            int paddingLength = RandomUtil.nextRandom() % 50;
            for(int l = 0; l < paddingLength; l++)
                payload.appendByte(RandomUtil.nextRandom());

            if(attempt == owner.stunServerCount)
            {
                ByteArray dnsQuery = new ByteArray();
                /***************  BUILD DNS QUERY *************************/ 
                String hostname = owner.pickDomain();
                SipProvider.buildDnsQuery(dnsQuery, hostname);
                /***************  BUILD DNS QUERY *************************/
                owner.dnsServerIndex = (1 + owner.dnsServerIndex) % owner.dnsServerCount;
                DatagramPacket dnsPacket = new DatagramPacket(dnsQuery.arr, dnsQuery.offset, dnsQuery.length, owner.dnsServers[owner.dnsServerIndex]);
                try
                {
                    owner.socket.send(dnsPacket);
                }
                catch(Exception exception) { }                
            } else
            {
                DatagramPacket stunPacket = new DatagramPacket(payload.arr, payload.offset, payload.length);
                stunPacket.setSocketAddress(owner.stunServers[serverIndex]);
                try
                {
                    owner.socket.send(stunPacket);
                }
                catch(IOException ioexception)
                {
                    ioexception.printStackTrace();
                }
                // serverIndex wraps around, starting from the index saved before
                // rotateStunServer(), so every server is tried once.
                serverIndex = (serverIndex + 1) % owner.stunServerCount;
            }
            try
            {
                // The one-second pause spaces the attempts, so phase one lasts about
                // stunServerCount + 1 seconds when no answer arrives.
                Thread.sleep(1000L);
            }
            catch(InterruptedException interruptedexception)
            {
                interruptedexception.printStackTrace();
            }
            attempt++;
        } while(true);
            
        // Stored info is loaded only if the send loop ended without an answer while the owner
        // still runs and still awaits stun info.
        if(SipProvider.stunInfo.isSwitchIpInvalid() && owner.running && owner.awaitingStunInfo)
        {
            Log.d("MobileDialer", "StunSend load from file");
            owner.loadStoredStunInfo();
            if(SipProvider.stunInfo.isSwitchIpInvalid() && owner.running && owner.awaitingStunInfo)
            {
                Log.d("MobileDialer", "StunSend mode 2");
                owner.switchStunState();
                // The counter is incremented before it is checked. With 3 servers, two login sends
                // come before each DNS query. With 1 server, every round is a DNS query and no
                // login is sent.
                int sendsSinceDnsQuery = 0;
                while(SipProvider.stunInfo.isSwitchIpInvalid() && owner.running && owner.awaitingStunInfo)
                {
                    sendsSinceDnsQuery++;
                    if(sendsSinceDnsQuery >= owner.stunServerCount)
                    {
                        ByteArray dnsQuery = new ByteArray();
                        /***************  BUILD DNS QUERY  *************************/ 
                        String hostname = owner.pickDomain();
                        SipProvider.buildDnsQuery(dnsQuery, hostname);
                        /***************  BUILD DNS QUERY  *************************/
                        owner.dnsServerIndex = (1 + owner.dnsServerIndex) % owner.dnsServerCount;
                        DatagramPacket dnsPacket = new DatagramPacket(dnsQuery.arr, dnsQuery.offset, dnsQuery.length, owner.dnsServers[owner.dnsServerIndex]);
                        try
                        {
                            owner.socket.send(dnsPacket);
                        }
                        catch(Exception exception) { }
                        sendsSinceDnsQuery = 0;
                    } else
                    {
                        // Phase two passes payload to owner.buildLoginPacket before each send,
                        // instead of padding the saved copy as phase one does.
                        owner.buildLoginPacket(payload);
                        DatagramPacket loginPacket = new DatagramPacket(payload.arr, payload.offset, payload.length);
                        // Each login send goes to a server picked at random, not in turn.
                        loginPacket.setSocketAddress(owner.stunServers[RandomUtil.nextRandom() % owner.stunServerCount]);
                        try
                        {
                            owner.socket.send(loginPacket);
                        }
                        catch(IOException ioexception)
                        {
                            ioexception.printStackTrace();
                        }
                    }
                    try
                    {
                        Thread.sleep(1000L);
                    }
                    catch(InterruptedException interruptedexception)
                    {
                        interruptedexception.printStackTrace();
                    }
                }
            }
        }
    }
   
}
