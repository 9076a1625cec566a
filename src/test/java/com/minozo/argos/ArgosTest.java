package com.minozo.argos;

import com.minozo.capsule.DataCapsule;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayList;

import junit.framework.TestCase;

/**
 * Tests the Argos subsystem as a caller starts it: timing monitors, alerts
 * and configuration, locally and between two nodes on the UDP event bus on
 * loopback.
 */
public class ArgosTest extends TestCase {

	private static final String MASK = "255.0.0.0";

	/** A named monitor times regions, ignores a stray stop; a disabled source hands out a NullMonitor. */
	public void testTimingMonitor() throws Exception {
		final TimingMonitor mon = (TimingMonitor)Argos.getMonitor("db.query");
		assertEquals("db.query", mon.getName());
		mon.stop();
		assertEquals(0, mon.getCount());
		for (int i = 1; i <= 2; i++) {
			mon.start();
			Thread.sleep(20);
			mon.stop();
			assertEquals(i, mon.getCount());
			assertTrue(mon.getTotal() >= 20 * i);
		}
		Argos.getMonitorMaster("db.off").setEnabled(false);
		final Monitor off = Argos.getMonitor("db.off");
		assertTrue(off instanceof NullMonitor);
		off.start();
		off.stop();
	}

	/** Listeners hear each raised alert; the list keeps the newest up to its maximum, found by sequence. */
	public void testAlerts() {
		final ArrayList heard = new ArrayList();
		final IArgosListener listener = new IArgosListener() {
			public void onAlert(Alert alert) {
				heard.add(alert);
			}
		};
		final int max = AlertList.getMaxAlerts();
		Argos.addListener(listener);
		AlertList.setMaxAlerts(3);
		try {
			final Alert first = Argos.raiseAlert("disk full", 3, 10, 2, "storage", true);
			for (int i = 0; i < 4; i++) {
				Argos.raiseAlert("note " + i, 0, 0, 0, null, false);
			}
			assertEquals(5, heard.size());
			assertSame(first, heard.get(0));
			assertTrue(first.isError());
			assertNull(Argos.getAlert(first.getSequence()));
			for (int i = 2; i < 5; i++) {
				final Alert alert = (Alert)heard.get(i);
				assertSame(alert, Argos.getAlert(alert.getSequence()));
			}
		} finally {
			AlertList.setMaxAlerts(max);
		}
	}

	/** An empty list answers null; a lowered maximum shrinks the list on the next add. */
	public void testAlertListLimits() {
		final AlertList list = new AlertList();
		assertNull(list.get(0));
		assertNull(list.getFirst());
		assertNull(list.getLast());
		final int max = AlertList.getMaxAlerts();
		try {
			for (int i = 0; i < 3; i++) {
				list.createAlert("a" + i);
			}
			AlertList.setMaxAlerts(1);
			final Alert last = list.createAlert("b");
			assertEquals(1, list.getSize());
			assertSame(last, list.getFirst());
		} finally {
			AlertList.setMaxAlerts(max);
		}
	}

	/** Posting a capsule and getting it back on one node. */
	public void testLocalConfig() throws Exception {
		Argos.start(new File("target/argos/local"), null, null);
		try {
			final DataCapsule web = new DataCapsule();
			web.setType("Web");
			web.setAttribute("port", "8080");
			assertEquals("/Servers/Web", Argos.postConfig("/Servers", web));
			assertEquals("/GlobalConfiguration/Servers/Web", web.getPath());
			assertSame(web, Argos.getConfig("/Servers/Web"));
			assertNull(Argos.getConfig("/Servers/None"));
			final DataCapsule mode = new DataCapsule();
			mode.setType("Mode");
			assertEquals("/Mode", Argos.postConfig("/", mode));
			assertSame(mode, Argos.getConfig("/Mode"));
		} finally {
			Argos.stop();
		}
	}

	/** A capsule keeps its own name and stamp through an event; "name" is no attribute. */
	public void testCapsuleEventRoundTrip() throws Exception {
		final DataCapsule cap = new DataCapsule();
		cap.setType("Cache");
		cap.setName("main");
		cap.setTimestamp();
		cap.setAttribute("size", "10");
		final DataCapsule child = new DataCapsule();
		child.setType("Disk");
		child.setName("d1");
		cap.add(child);
		final DataCapsule back = ConfigMgr.eventToCapsule(ConfigMgr.capsuleToEvent(cap));
		assertEquals("Cache", back.getType());
		assertEquals("main", back.getName());
		assertEquals(cap.getTimestamp(), back.getTimestamp());
		assertFalse(back.contains("name"));
		assertEquals("10", back.getString("size"));
		assertEquals("d1", back.getChild("Disk").getName());
	}

	/** The event builders refuse a null path or capsule. */
	public void testRefusesNullPath() {
		final Runnable[] calls = {
			new Runnable() { public void run() { ConfigMgr.createNeedEvent(null); } },
			new Runnable() { public void run() { ConfigMgr.createOwnEvent(null, null); } },
			new Runnable() { public void run() { ConfigMgr.createSendEvent(null, null); } },
			new Runnable() { public void run() { ConfigMgr.createNodeEvent(null, null); } },
		};
		for (int i = 0; i < calls.length; i++) {
			try {
				calls[i].run();
				fail("null accepted by call " + i);
			} catch (IllegalArgumentException expected) {
			}
		}
	}

	/**
	 * Two nodes on the bus: this node gets a path it does not hold from the
	 * owner in another process, and then holds it at its path. The owner warns
	 * of a second post at the same place.
	 */
	public void testConfigBetweenNodes() throws Exception {
		final int port = 36000 + (int)(System.nanoTime() % 1000);
		final Process owner = new ProcessBuilder(
			new File(System.getProperty("java.home"), "bin/java").getPath(),
			"-cp", System.getProperty("java.class.path"),
			ArgosTest.class.getName(), Integer.toString(port))
			.redirectErrorStream(true).start();
		final StringBuffer out = new StringBuffer();
		final Thread reader = new Thread() {
			public void run() {
				try {
					final BufferedReader in = new BufferedReader(
						new InputStreamReader(owner.getInputStream()));
					for (String line; (line = in.readLine()) != null; ) {
						synchronized (out) {
							out.append(line).append('\n');
						}
					}
				} catch (Exception ignore) {
				}
			}
		};
		reader.setDaemon(true);
		reader.start();
		try {
			for (int i = 0; i < 100 && out.indexOf("READY") < 0; i++) {
				Thread.sleep(100);
			}
			assertTrue(out.toString(), out.indexOf("READY") >= 0);
			assertTrue(out.toString(), out.indexOf("Already have a capsule posted at '/Servers'") >= 0);
			Argos.start(new File("target/argos/needer"), 
				new URI("udp://127.0.0.1:" + port), MASK);
			try {
				final DataCapsule cache = Argos.getConfig("/Remote/Cache");
				assertNotNull(out.toString(), cache);
				assertEquals("main", cache.getName());
				assertEquals("/GlobalConfiguration/Remote/Cache", cache.getPath());
				assertSame(cache, Argos.getConfig("/Remote/Cache"));
			} finally {
				Argos.stop();
			}
		} finally {
			owner.getOutputStream().close();
			if (!owner.waitFor(5, java.util.concurrent.TimeUnit.SECONDS)) {
				owner.destroyForcibly();
			}
		}
	}

	/** Two callers asking the bus at once for a path no node holds both get null. */
	public void testTwoCallersNeedOnePath() throws Exception {
		Argos.start(new File("target/argos/waiters"), 
			new URI("udp://127.0.0.1:" + (36000 + (int)(System.nanoTime() % 1000))), MASK);
		try {
			final Object[] got = new Object[2];
			final Thread[] callers = new Thread[2];
			for (int i = 0; i < 2; i++) {
				final int k = i;
				callers[i] = new Thread() {
					public void run() {
						try {
							got[k] = Argos.getConfig("/Remote/None");
						} catch (Throwable t) {
							got[k] = t;
						}
					}
				};
				callers[i].start();
			}
			for (int i = 0; i < 2; i++) {
				callers[i].join();
				assertNull(String.valueOf(got[i]), got[i]);
			}
		} finally {
			Argos.stop();
		}
	}

	/**
	 * The owner node of {@link #testConfigBetweenNodes}: posts its capsules on
	 * the bus at the given port, prints READY and runs until its input closes.
	 */
	public static void main(String[] args) throws Exception {
		Argos.start(new File("target/argos/owner"), 
			new URI("udp://127.0.0.1:" + args[0]), MASK);
		final DataCapsule cache = new DataCapsule();
		cache.setType("Cache");
		cache.setName("main");
		Argos.postConfig("/Remote", cache);
		for (int i = 0; i < 2; i++) {
			final DataCapsule web = new DataCapsule();
			web.setType("Web");
			Argos.postConfig("/Servers", web);
		}
		System.out.println("READY");
		while (System.in.read() >= 0) {
		}
		Argos.stop();
		System.exit(0);
	}
}
