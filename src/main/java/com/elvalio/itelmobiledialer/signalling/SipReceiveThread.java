package com.elvalio.itelmobiledialer.signalling;

import android.util.Log;

import com.elvalio.itelmobiledialer.util.ByteArray;

import java.net.DatagramPacket;
import java.net.SocketTimeoutException;

/**
 * Receives datagrams on the owner's socket until owner.running turns false and hands each one to
 * the owner.
 */
final class SipReceiveThread extends Thread
{
    final SipProvider owner;

    private SipReceiveThread(SipProvider sipProvider)
    {
        super();
        owner = sipProvider;
    }

    SipReceiveThread(SipProvider sipProvider, byte unused)
    {
        this(sipProvider);
    }

    @Override
    public final void run()
    {
        // One 1400-byte buffer is reused for every packet, so onPacketReceived must finish with it
        // or copy it before the next receive.
        ByteArray bytearray = new ByteArray(1400);
        DatagramPacket datagrampacket = new DatagramPacket(bytearray.arr, 1400);
        while (owner.running) 
        {   
            bytearray.reset();
            try
            {
                long curTime = System.currentTimeMillis();
                // The length is reset each time because receive() shrinks it to the size of the
                // last packet.
                datagrampacket.setLength(1400);
                owner.socket.receive(datagrampacket);
                Log.i("MobileDialer", "SipRecvThread.run socket.receive:  " + (System.currentTimeMillis() - curTime));
                bytearray.length = datagrampacket.getLength();
                owner.onPacketReceived(bytearray, datagrampacket.getSocketAddress());
            }
            catch(SocketTimeoutException sockettimeoutexception) { }
            catch(Exception exception) 
            { 
                exception.printStackTrace();
            }
        }
    }
    
}
