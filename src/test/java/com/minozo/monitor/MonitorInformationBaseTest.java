package com.minozo.monitor;

import com.minozo.capsule.DataCapsule;

import java.util.Arrays;

import junit.framework.TestCase;

/**
 * Tests the monitor information base: values and capsules by key, status,
 * priming, the event and alert queues, and the capsules named after the
 * monitor.
 */
public class MonitorInformationBaseTest extends TestCase {

	private static DataCapsule capsule(String name, String attr, String value) throws Exception {
		final DataCapsule retval = new DataCapsule();
		retval.setName(name);
		retval.setAttribute(attr, value);
		return retval;
	}

	/** Values and capsules by key; getMibString(key) walks the key, a second update lands. */
	public void testValuesAndCapsules() throws Exception {
		final MonitorInformationBase mib = new MonitorInformationBase();
		assertEquals("a/b/x", mib.setMibValue("a/b/x", "hello"));
		mib.setMibValue("a/b/n", 42L);
		assertEquals("hello", mib.getMibValue("a/b/x"));
		assertEquals(Long.valueOf(42), mib.getMibValue("a/b/n"));
		assertEquals("hello", mib.getMibString("a/b/x"));
		assertEquals("UNKNOWN", mib.getMibString("/Status"));
		assertEquals(Arrays.asList("x", "n"), Arrays.asList(mib.getMibLeaves("a/b/")));
		assertEquals(Arrays.asList("b"), Arrays.asList(mib.getMibBranches("a/")));
		assertTrue(mib.isMibBranch("a/b") && mib.isMibLeaf("a/b/x") && mib.containsMibValue("a/b/"));

		mib.setMibCapsule("a/Disk", capsule(null, "free", "10"));
		assertEquals("10", mib.getMibCapsule("a/Disk").getString("free"));
		mib.updateMibCapsule("/Sample", capsule(null, "v", "1"));
		mib.updateMibCapsule("/Sample", capsule(null, "v", "2"));
		assertEquals("2", mib.getSample().getString("v"));
	}

	/** Status, priming, the FIFO event queue with global sequences, and the alert queue. */
	public void testStatusPrimeAndQueues() throws Exception {
		final MonitorInformationBase mib = new MonitorInformationBase();
		mib.setStatusToClear();
		mib.setStatusToClear();
		assertEquals("CLEAR", mib.getStatus());
		assertEquals("UNKNOWN", mib.getPreviousStatus());

		final DataCapsule prime = capsule(null, "Boot", "yes");
		prime.setType("MIB");
		mib.prime(prime);
		assertEquals("yes", mib.getString("Boot"));

		final MonitorEvent e1 = new MonitorEvent(), e2 = new MonitorEvent();
		final long s1 = mib.addEvent(e1);
		assertEquals(s1 + 1, mib.addEvent(e2));
		assertEquals(s1, e1.getSequence());
		assertSame(e1, mib.getNextEvent());
		assertSame(e2, mib.getNextEvent());
		assertNull(mib.getNextEvent());

		final MonitorAlert a1 = new MonitorAlert(), a2 = new MonitorAlert(), a3 = new MonitorAlert();
		assertEquals(1, mib.addAlert(a1));
		assertEquals(2, mib.addAlert(a2));
		assertEquals(3, mib.addAlert(a3));
		assertSame(a2, mib.ackAlert("2"));
		assertNull(mib.ackAlert("2"));
		assertEquals(2, mib.getAlertCount());
		assertSame(a3, mib.getAlert("3"));
		assertSame(a1, mib.getNextAlert());
		assertSame(a3, mib.getNextAlert());
		assertNull(mib.getNextAlert());
	}

	/** Two MIBs adding events at once from two threads hand out each sequence number once: none is lost. */
	public void testEventSequencesAcrossMibs() throws Exception {
		final long first = new MonitorInformationBase().addEvent(new MonitorEvent());
		final int[] added = new int[2];
		final Thread[] adders = new Thread[2];
		for (int i = 0; i < 2; i++) {
			final int k = i;
			final MonitorInformationBase mib = new MonitorInformationBase();
			adders[i] = new Thread() {
				public void run() {
					for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end; added[k]++) {
						mib.addEvent(new MonitorEvent());
						mib.getNextEvent();
					}
				}
			};
			adders[i].start();
		}
		for (int i = 0; i < 2; i++) {
			adders[i].join();
		}
		assertEquals(first + added[0] + added[1] + 1, new MonitorInformationBase().addEvent(new MonitorEvent()));
	}

	/** A MIB is named after its monitor, so its metric and config are found by that name. */
	public void testMetricsSamplesAndConfigOfMonitor() throws Exception {
		final MonitorInformationBase mib = new MonitorInformationBase(new Monitor() {
			public String getName() {
				return "db";
			}
		});
		assertEquals("db", mib.getName());
		mib.setMetric(capsule("db", "calls", "7"));
		mib.setConfig(capsule("db", "url", "x"));
		mib.setSample(capsule("s1", "v", "3"));
		assertEquals("7", mib.getMetric().getString("calls"));
		assertEquals("x", mib.getConfig().getString("url"));
		assertEquals("3", mib.getSample("s1").getString("v"));
	}

	/** Null keys and values change nothing; a null monitor is refused. */
	public void testRefusesNulls() {
		final MonitorInformationBase mib = new MonitorInformationBase();
		final int leaves = mib.getMibLeaves("x").length;
		assertNull(mib.setMibValue(null, "v"));
		assertNull(mib.setMibValue("k", null));
		assertNull(mib.setMibCapsule("k", null));
		assertEquals(-1, mib.addEvent(null));
		assertEquals(-1, mib.addAlert(null));
		assertEquals(leaves, mib.getMibLeaves("x").length);
		try {
			new MonitorInformationBase(null);
			fail("null monitor accepted");
		} catch (IllegalArgumentException expected) {
		}
	}
}
