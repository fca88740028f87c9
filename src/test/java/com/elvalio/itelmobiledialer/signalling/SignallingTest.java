/*
 * Robolectric tests of SipProvider's UDP signalling over real loopback sockets. SwitchStandIn
 * answers login and SMS requests. The silent socket never answers and lets a test read exactly
 * what the provider sent. Before starting DialerService, a test points the "stun_servers" (and
 * "dns_servers") preference at one of them. The provider sends from threads of its own, so tests
 * poll with await. SipProvider.stunInfo is static and outlives a service, so tests reset it or
 * wait on its state. tearDown destroys every started service and closes both sockets.
 */
package com.elvalio.itelmobiledialer.signalling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.elvalio.itelmobiledialer.dialer.DialerService;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.stubs.SwitchStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class SignallingTest {

	/**
	 * Hex of the fields that every login and SMS packet carries, in this order; the expected
	 * packets are built by concatenating them.
	 */
	private static final String ACCOUNT = "0104000431303031", USER = "0105000475736572", PASSWORD = "010700027077";

	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	/**
	 * Every controller made by startService, so tearDown can destroy each one.
	 */
	private final ArrayList<ServiceController<DialerService>> services = new ArrayList<ServiceController<DialerService>>();
	private SwitchStandIn switchServer;
	private DatagramSocket silent;

	@Before
	public void setUp() throws Exception {
		// Port 0 takes a free port; start() begins answering on it.
		switchServer = new SwitchStandIn(0);
		switchServer.start();
		// Bound but never answered. The 5 s timeout makes receive throw instead of blocking
		// forever when nothing arrives.
		silent = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		silent.setSoTimeout(5000);
		// commit writes synchronously, so the service reads these values when it is created.
		prefs.edit().putString("password", "pw").putString("stun_servers", "127.0.0.1:" + switchServer.port()).commit();
	}

	@After
	public void tearDown() {
		for (ServiceController<DialerService> service : services)
			service.destroy();
		switchServer.close();
		silent.close();
	}

	private SipProvider startService() {
		ServiceController<DialerService> service = Robolectric.buildService(DialerService.class).create();
		services.add(service);
		return service.get().sipProvider;
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		// Polls up to 100 times, 100 ms apart, about 10 s in all. It returns quietly on timeout,
		// and the caller's next assertion then fails.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
			Thread.sleep(100);
	}

	private SipProvider discovered() throws InterruptedException {
		SipProvider provider = startService();
		await(() -> !SipProvider.stunInfo.isSwitchIpInvalid());
		return provider;
	}

	/** Stops the provider and loads the info that its receive loop stores just after taking it into use. */
	private static void awaitStoredInfo(SipProvider provider) throws InterruptedException {
		provider.stop();
		// A new StunInfo has SWITCH_PORT 0, so a nonzero port after loading proves the value came
		// from storage and not from memory.
		SipProvider.stunInfo = new StunInfo();
		await(() -> {
			provider.loadStoredStunInfo();
			return SipProvider.stunInfo.SWITCH_PORT != 0;
		});
	}

	private static Cursor awaitSmsLog(SipProvider provider) throws InterruptedException {
		SQLiteDatabase db = provider.callLogger.getReadableDatabase();
		// The SMS outcome is logged off the test thread, so this waits for the first row;
		// moveToFirst then fails the test if none came.
		await(() -> DatabaseUtils.queryNumEntries(db, "sms_log") > 0);
		Cursor log = db.query("sms_log", new String[] { "number", "message", "status" }, null, null, null, null, null);
		assertTrue(log.moveToFirst());
		return log;
	}

	/** The next datagram on the silent socket, in hex, up to its declared length. */
	private String receive() throws Exception {
		ByteArray b = new ByteArray(1400);
		silent.receive(new DatagramPacket(b.arr, 1400));
		// Bytes 2 and 3 give the length of the rest, big-endian, so 00 1e yields 4 + 30 = 34
		// bytes. This drops the unused tail of the buffer.
		b.length = 4 + ((b.arr[2] & 0xff) << 8 | b.arr[3] & 0xff);
		return b.toString();
	}

	@Test
	public void discoveryFillsAndStoresStunInfo() throws Exception {
		SipProvider provider = discovered();
		StunInfo info = SipProvider.stunInfo;
		assertEquals("127.0.0.1", new String(info.SWITCH_IP.arr, 0, info.SWITCH_IP.length));
		assertEquals(switchServer.port(), info.SWITCH_PORT);
		assertEquals(new InetSocketAddress("127.0.0.1", switchServer.port()), provider.smsServerAddress);
		// False once the switch has replied to the login.
		assertFalse(provider.awaitingStunInfo);

		awaitStoredInfo(provider);
		// The port that discovery found survives a reload from storage.
		assertEquals(switchServer.port(), SipProvider.stunInfo.SWITCH_PORT);
	}

	@Test
	public void answeredSmsIsLoggedAsSent() throws Exception {
		SipProvider provider = discovered();
		provider.sendSms("555", "hello");
		Cursor log = awaitSmsLog(provider);
		assertEquals("555", log.getString(0));
		assertEquals("hello", log.getString(1));
		// Status 0 marks an SMS that the switch answered.
		assertEquals(0, log.getInt(2));
	}

	@Test
	public void unansweredSmsShowsFailureAndIsLoggedWithStatus1AfterPacketsInTheirLayout() throws Exception {
		// Discovery now goes to the silent socket, so the login packet can be read there.
		prefs.edit().putString("stun_servers", "127.0.0.1:" + silent.getLocalPort()).commit();
		SipProvider provider = startService();
		// login: two type bytes, the length of the rest (30), then account, user, password, display name (the user name)
		assertEquals("0201001e" + ACCOUNT + USER + PASSWORD + "0106000475736572", receive());

		// The SMS is sent to the silent socket as well, so it stays unanswered.
		provider.smsServerAddress = silent.getLocalSocketAddress();
		// 300 bytes of text give message length 012c. The rest length 0155 is 341: 8 + 8 + 6 + 8
		// for account, user, password and name, 7 for the recipient field, and 4 + 300 for the
		// message field.
		String text = "a".repeat(300);
		provider.sendSms("555", text);
		String sms = receive();
		// Skips any datagram that does not start with 0101, such as further logins, since nothing
		// answers them.
		while (!sms.startsWith("0101"))
			sms = receive();
		assertEquals("01010155" + ACCOUNT + USER + PASSWORD + "0106000475736572" + "01020003353535" + "0103012c" + "61".repeat(300), sms);

		Cursor log = awaitSmsLog(provider);
		assertEquals(text, log.getString(1));
		assertEquals(1, log.getInt(2));
		// The failure toast is posted to the main looper, so it exists only after idling.
		ShadowLooper.idleMainLooper();
		assertEquals("SMS could not be sent to 555\n\nNo response from Server!!", ShadowToast.getTextOfLatestToast().trim());
	}

	@Test
	public void storedInfoIsLoadedWhenNoServerAnswers() throws Exception {
		awaitStoredInfo(discovered());
		// Removed from the list so tearDown does not destroy it a second time.
		services.remove(0).destroy();
		int port = switchServer.port();
		switchServer.close();
		prefs.edit().putString("stun_servers", "127.0.0.1:" + silent.getLocalPort()).commit();

		SipProvider provider = startService();
		// Right after a start, stunInfo is invalid even though the earlier load had filled it. The
		// stored values return only later, once no server answers.
		assertTrue(SipProvider.stunInfo.isSwitchIpInvalid());
		await(() -> !SipProvider.stunInfo.isSwitchIpInvalid());
		// The port of the closed switch, which only storage can supply.
		assertEquals(port, SipProvider.stunInfo.SWITCH_PORT);
		assertEquals(new InetSocketAddress("127.0.0.1", port), provider.smsServerAddress);
	}

	@Test
	public void unansweredDiscoveryQueriesDnsAfterThePassAndInRetryMode() throws Exception {
		DatagramSocket dns = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		dns.setSoTimeout(5000);
		prefs.edit().putString("stun_servers", "127.0.0.1:" + silent.getLocalPort()).putString("dns_servers", "127.0.0.1:" + dns.getLocalPort()).commit();
		SipProvider provider = startService();
		ByteArray query = new ByteArray(1400);
		DatagramPacket datagram = new DatagramPacket(query.arr, 1400);
		// one query after the pass over the single STUN server, then one a turn in retry mode
		for (int i = 0; i < 2; i++) {
			dns.receive(datagram);
			query.length = datagram.getLength();
			// substring(4) drops the first two bytes, the query's random id.
			assertEquals("0100000100000000000006737769746368" + "0b6c6f63616c646f6d61696e00" + "00010001", query.toString().substring(4));
		}
		assertEquals(2, provider.stunState);
		dns.close();
	}

	@Test
	public void loginCarriesPasswordOnlyWhereRequired() {
		// Built directly, without the service's create step, so only the packet builder is
		// exercised.
		SipProvider provider = new SipProvider(Robolectric.buildService(DialerService.class).get());
		ByteArray login = new ByteArray();
		prefs.edit().putBoolean("password_required", false).commit();
		provider.buildLoginPacket(login);
		// Length 0x18 is 24: account, user and name at 8 bytes each, without the 6-byte password
		// field that makes 30.
		assertEquals("02010018" + ACCOUNT + USER + "0106000475736572", login.toString());
	}

	@Test
	public void dnsQueryAsksForTheDomainsAddress() {
		ByteArray query = new ByteArray();
		SipProvider.buildDnsQuery(query, "sw.example");
		// after the random id: recursion desired, one question, the labels, type A, class IN
		assertEquals("01000001000000000000027377076578616d706c6500" + "00010001", query.toString().substring(4));
	}
}
