/*
 * Receives UDP datagrams on the owner's socket in a loop while owner.running stays true, and
 * passes each one, with its sender address, to owner.onPacketReceived. One 1400-byte buffer and
 * one packet object are reused for every receive, so the callback has to finish with the bytes
 * before the next receive overwrites them.
 */
package com.elvalio.itelmobiledialer.signalling;

import android.util.Log;

import com.elvalio.itelmobiledialer.util.ByteArray;

import java.net.DatagramPacket;
import java.net.SocketTimeoutException;

final class SipReceiveThread extends Thread
{
    final SipProvider owner;

    SipReceiveThread(SipProvider sipProvider)
    {
        super();
        owner = sipProvider;
    }

    @Override
    public final void run()
    {
        ByteArray buffer = new ByteArray(1400);
        DatagramPacket packet = new DatagramPacket(buffer.arr, 1400);
        while (owner.running) 
        {   
            buffer.reset();
            try
            {
                long curTime = System.currentTimeMillis();
                // receive() shrinks the packet length to the size of the last datagram, so it is
                // set back to the full 1400 before each call. Otherwise one short datagram would
                // cap every later one.
                packet.setLength(1400);
                owner.socket.receive(packet);
                Log.i("MobileDialer", "SipRecvThread.run socket.receive:  " + (System.currentTimeMillis() - curTime));
                buffer.length = packet.getLength();
                owner.onPacketReceived(buffer, packet.getSocketAddress());
            }
            catch(SocketTimeoutException sockettimeoutexception) { }
            catch(Exception exception) 
            { 
                exception.printStackTrace();
            }
        }
    }
    
}
