/*
 * Starts the host once for the class on a free port, then drives the web application over HTTP and
 * WebSocket: /serverLog answers one JSON object with numbered log sections and message counts, and
 * /liveMonitoring pushes logging events as JSON. Every test shares the static server and address
 * set up by startHost. The hand-append test truncates the log file back to its earlier length, so
 * later reads see the same sections. The last test checks that blueprint wiring reached
 * BlueprintAdapter.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;
import host.HostServer;

import java.io.FileWriter;
import java.io.RandomAccessFile;
import java.net.URI;
import java.net.URL;
import java.util.Iterator;
import java.util.Scanner;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.websocket.ClientEndpointConfig;
import javax.websocket.ContainerProvider;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.Session;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * The three jobs, through the stand-in host.
 */
public class WebAppTest
{
	/**
	 * The test appends to this file and expects /serverLog to read it, so it must be the file the
	 * host's logging writes.
	 */
	private static final String LOG_FILE = "target/server.log";
	private static Server server;
	private static String address;

	@BeforeClass
	public static void startHost() throws Exception {
		// Port 0 lets Jetty choose a free port. The real port is read back from the first
		// connector, so no URL can be built before this runs.
		server = HostServer.start(0);
		address = "localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	@AfterClass
	public static void stopHost() throws Exception {
		server.stop();
	}

	private static JSONObject getServerLog() throws Exception {
		try (Scanner in = new Scanner(new URL("http://" + address + "/serverLog").openStream(), "UTF-8")) {
			// The delimiter \A matches only at the start of input, so next() returns the whole
			// response as one token.
			return new JSONObject(in.useDelimiter("\\A").next());
		}
	}

	@Test
	public void serverLogAnswersTheLogFileAsJson() throws Exception {
		Logger log = LoggerFactory.getLogger("test.serverLog");
		log.info("first message");
		log.warn("second message");
		JSONObject answer = getServerLog();

		StringBuilder ours = new StringBuilder();
		int total = 0, info = 0, warn = 0;
		// Sections run from 1 to LogNumber. The totals count entries across all of them, because
		// the three Msg counts cover the whole file.
		for (int n = 1; n <= answer.getInt("LogNumber"); n++) {
			ours.setLength(0); // the last section is this start's
			for (Object o : answer.getJSONArray("Log " + n)) {
				JSONObject entry = (JSONObject) o;
				total++;
				info += entry.getString("Severity").equals("INFO") ? 1 : 0;
				warn += entry.getString("Severity").equals("WARN") ? 1 : 0;
				if (entry.getString("Logger").equals("test.serverLog")) {
					assertTrue(entry.getString("Time").matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d"));
					ours.append(entry.getString("Severity")).append(':').append(entry.getString("Text")).append(';');
				}
			}
		}
		// Each expected text ends with a space before the semicolon, as the endpoint returns Text.
		assertEquals("INFO:first message ;WARN:second message ;", ours.toString());
		assertEquals(total, answer.getInt("MsgTotalCount"));
		assertEquals(info, answer.getInt("MsgInfoCount"));
		assertEquals(warn, answer.getInt("MsgWarnCount"));
	}

	@Test
	public void serverLogReadsSectionsAppendedByHand() throws Exception {
		JSONObject before = getServerLog();
		int logNumber = before.getInt("LogNumber");
		try (RandomAccessFile file = new RandomAccessFile(LOG_FILE, "rw")) {
			// The length is kept so the finally block cuts off the appended sections even when an
			// assertion fails.
			long length = file.length();
			try {
				// a section without '#' is skipped; one with an unknown severity and merged JP columns is read
				append("FILE_TYPE:empty\nCOLUMNS:Time|Text\nHEADER_END\n"
					+ "FILE_TYPE:hand\nCOLUMNS:Time|Severity|JPSpace|JPAppliance|JPComponent|Text\nSEVERITY_MAP:INFO|Info\nHEADER_END\n"
					+ "2026 01 02 03:04:05#Path#space#appliance#component#hand text|\n");
				JSONObject answer = getServerLog();
				assertEquals(logNumber + 1, answer.getInt("LogNumber"));
				JSONObject entry = answer.getJSONArray("Log " + (logNumber + 1)).getJSONObject(0);
				// The space-separated time in the record comes back in the same T-separated form
				// the first test matches.
				assertEquals("2026-01-02T03:04:05", entry.getString("Time"));
				// The three JP columns are answered under one joined key, holding the value of the
				// first.
				assertEquals("space", entry.getString("JPSpace, JPAppliance, JPComponent"));
				assertEquals("hand text", entry.getString("Text"));
				// The record's second field, Path, raises MsgPathCount by exactly one.
				assertEquals(before.getInt("MsgPathCount") + 1, answer.getInt("MsgPathCount"));

				// a damaged record ends the answer with the error
				append("FILE_TYPE:damaged\nCOLUMNS:Time|Text\nSEVERITY_MAP:INFO|Info\nHEADER_END\nyesterday#damaged|\n");
				answer = getServerLog();
				// The error text goes under this key, and the record's fields, split at '#', are
				// returned under messages.
				assertEquals("in column loop 0Time", answer.getString("fehler"));
				assertEquals("[\"yesterday\",\"damaged\"]", answer.getJSONArray("messages").toString());
			} finally {
				file.setLength(length);
			}
		}
	}

	private static void append(String text) throws Exception {
		try (FileWriter writer = new FileWriter(LOG_FILE, true)) {
			writer.write(text);
		}
	}

	@Test
	public void liveMonitoringPushesEachLogEvent() throws Exception {
		// The socket's thread hands messages to the test thread through this queue; poll waits at
		// most 200 ms each time.
		BlockingQueue<String> received = new LinkedBlockingQueue<>();
		Session session = ContainerProvider.getWebSocketContainer().connectToServer(new Endpoint() {
			@Override
			public void onOpen(Session session, EndpointConfig config) {
				session.addMessageHandler(new MessageHandler.Whole<String>() {
					@Override
					public void onMessage(String message) {
						received.add(message);
					}
				});
			}
		}, ClientEndpointConfig.Builder.create().build(), new URI("ws://" + address + "/liveMonitoring"));
		Logger log = LoggerFactory.getLogger("test.live");
		// This MDC value must come back as User in the pushed JSON. It is cleared in finally so
		// later events on this thread don't carry it.
		MDC.put("smp3.userName", "alice");
		String text = null;
		try {
			// the server's onOpen may run after the handshake has returned: log until a message comes
			for (int i = 0; i < 50 && text == null; i++) {
				log.warn("live message", new IllegalStateException("the cause"));
				text = received.poll(200, TimeUnit.MILLISECONDS);
			}
		} finally {
			MDC.clear();
			session.close();
		}
		assertNotNull(text);
		JSONObject message = new JSONObject(text);
		assertEquals("WARN", message.getString("Severity"));
		assertEquals("test.live", message.getString("Logger"));
		assertEquals("alice", message.getString("User"));
		// The pushed Text holds the message followed by the exception's rendering.
		assertTrue(message.getString("Text").startsWith("live message java.lang.IllegalStateException: the cause"));

		// once the client has closed, its live appender is detached
		ch.qos.logback.classic.Logger root = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
		boolean attached = true;
		// Closing and detaching happen asynchronously, so this checks every 100 ms for up to about
		// five seconds.
		for (int i = 0; i < 50 && attached; i++) {
			Thread.sleep(100);
			attached = false;
			for (Iterator<Appender<ILoggingEvent>> it = root.iteratorForAppenders(); it.hasNext();) {
				attached |= it.next() instanceof LiveMonitoringAppender;
			}
		}
		assertFalse(attached);
	}

	@Test
	public void blueprintHandsOverTheBundleContextAndServerLogDao() {
		// Bundle id 0 is the OSGi system bundle, so the adapter holds the framework's own context
		// from HostServer.start.
		assertEquals(0, BlueprintAdapter.getBundleContext().getBundle().getBundleId());
		assertNotNull(BlueprintAdapter.getServerLogDao());
	}
}
