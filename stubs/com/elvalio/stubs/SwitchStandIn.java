package com.elvalio.stubs;

import com.elvalio.itelmobiledialer.util.ByteArray;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;

import static com.elvalio.itelmobiledialer.signalling.SipProvider.*;

/**
 * Stand-in for the operator's switch: a UDP server on 127.0.0.1. A login request that carries an
 * account id and a user name gets a STUN reply that names this server as the switch and as the
 * SMS server; an SMS request that carries those, a recipient and a message gets the SMS reply.
 * Anything else gets no answer.
 */
public class SwitchStandIn extends Thread {

	private final DatagramSocket socket;

	/** Port 0 takes a free one. */
	public SwitchStandIn(int port) throws SocketException {
		super("SwitchStandIn");
		socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		setDaemon(true);
	}

	public int port() {
		return socket.getLocalPort();
	}

	public void close() {
		socket.close();
	}

	@Override
	public void run() {
		ByteArray request = new ByteArray();
		DatagramPacket datagram = new DatagramPacket(request.arr, request.arr.length);
		while (!socket.isClosed()) {
			try {
				datagram.setLength(request.arr.length);
				socket.receive(datagram);
				request.length = datagram.getLength();
				ByteArray reply = answer(request);
				if (reply != null) {
					socket.send(new DatagramPacket(reply.arr, reply.offset, reply.length, datagram.getSocketAddress()));
				}
			} catch (IOException closed) {
				return;
			}
		}
	}

	private ByteArray answer(ByteArray request) {
		if (request.length < 4 || request.arr[1] != REQUEST || field(request, FIELD_ACCOUNT_ID) == null || field(request, FIELD_USER_NAME) == null) {
			return null;
		}
		ByteArray reply = new ByteArray();
		reply.appendByte(request.arr[0]).appendByte(REPLY).appendByte(0).appendByte(0);
		if (request.arr[0] == KIND_LOGIN) {
			ByteArray self = new ByteArray(6);
			for (byte b : socket.getLocalAddress().getAddress()) {
				self.appendByte(b);
			}
			self.appendByte(port() >> 8).appendByte(port());
			appendField(reply, FIELD_SWITCH_ADDRESS, self);
			appendField(reply, FIELD_SMS_SERVER_ADDRESS, self);
		} else if (request.arr[0] != KIND_SMS || field(request, FIELD_RECIPIENT) == null || field(request, FIELD_MESSAGE) == null) {
			return null;
		}
		setLength(reply);
		return reply;
	}
}
