package com.minozo.network.dns;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import junit.framework.TestCase;

/**
 * Queries a dnsmasq started on 127.0.0.1:53 with fixed records only; it never
 * forwards (--no-resolv).  The server's address is always the literal
 * 127.0.0.1.
 */
public class DNSMessageTest extends TestCase {
    /** A TXT string of 200 bytes: its length byte has the top two bits of a name pointer. */
    static final String LONG_TXT = "0123456789".repeat(20);

    private Process dnsmasq;

    protected void setUp() throws Exception {
        new File("target").mkdirs();
        // Uses the usual system path when present and otherwise leaves the lookup of the plain
        // name to the process `PATH`.
        String exe = new File("/usr/sbin/dnsmasq").exists() ? "/usr/sbin/dnsmasq" : "dnsmasq";
        dnsmasq = new ProcessBuilder(exe, "--no-daemon", "--no-resolv", "--no-hosts", "--no-poll",
                "--bind-interfaces", "--listen-address=127.0.0.1", "--port=53",
                "--address=/www.example.cx/127.0.0.1",
                "--mx-host=example.cx,mx1.example.cx,10", "--mx-host=example.cx,mx2.example.cx,20",
                "--txt-record=example.cx,hello", "--txt-record=long.example.cx," + LONG_TXT,
                "--ptr-record=127.0.0.10.in-addr.arpa,host10.example.cx",
                "--ptr-record=4.3.2.1.in-addr.arpa,host1.example.cx",
                "--host-record=v6.example.cx,2001:db8::1", "--host-record=v6.example.cx,2001:db8::2",
                "--dns-rr=bin.example.cx,99,c0ff0a0b",
                "--log-queries", "--log-facility=-")
            .redirectErrorStream(true).redirectOutput(new File("target/dnsmasq.log")).start();
        // The first query that gets an answer ends setup; the loop also stops if the process dies,
        // and the `fail` then points to the log.
        for (int i = 0; (i < 50) && dnsmasq.isAlive(); i++) {
            DNSMessage m = new DNSMessage(100);
            m.setMessage("www.example.cx", DNSMessage.ADDRESS);
            if ((m.sendMessage("127.0.0.1") == 0) && (m.receiveMessage() == 0)) {
                return;
            }
        }
        fail("dnsmasq does not answer on 127.0.0.1:53, see target/dnsmasq.log");
    }

    protected void tearDown() throws Exception {
        dnsmasq.destroy();
        dnsmasq.waitFor(2, TimeUnit.SECONDS);
    }

    static DNSMessage query(String name, int type) {
        DNSMessage m = new DNSMessage(1000);
        m.setMessage(name, type);
        assertEquals(0, m.sendMessage("127.0.0.1"));
        assertEquals(0, m.receiveMessage());
        assertEquals(0, m.getReturnCode());
        return m;
    }

    public void testQueries() throws Exception {
        DNSMessage m = query("www.example.cx", DNSMessage.ADDRESS);
        assertEquals("127.0.0.1", m.getAnswer(0));
        assertEquals("www.example.cx.", m.getDomainName(0));
        assertEquals(DNSMessage.ADDRESS, m.getType(0));
        assertEquals("[mx1.example.cx., mx2.example.cx.]",
                     Arrays.asList(query("example.cx", DNSMessage.MAIL_EXCHANGER).getMXHosts()).toString());
        assertEquals("hello", query("example.cx", DNSMessage.TEXT).getAnswer(0));
        assertEquals("host10.example.cx.", query("10.0.0.127", DNSMessage.POINTER).getAnswer(0));

        // Stopping the server mid-test leaves the query unanswered; a 300 receive argument must
        // then fail with -1 only after at least 250 ms. JUnit's own `tearDown` runs again later on
        // the already stopped process.
        tearDown();
        m = new DNSMessage(300);
        m.setMessage("www.example.cx", DNSMessage.ADDRESS);
        assertEquals(0, m.sendMessage("127.0.0.1"));
        long start = System.currentTimeMillis();
        assertEquals(-1, m.receiveMessage());
        assertTrue(System.currentTimeMillis() - start >= 250);
    }

    /** One-digit first octet, trailing dot, AAAA addresses, the record after one, a long TXT string and binary rdata. */
    public void testReverseTrailingDotAaaaTxtAndBinaryQueries() throws Exception {
        assertEquals("host1.example.cx.", query("1.2.3.4", DNSMessage.POINTER).getAnswer(0));
        assertEquals("127.0.0.1", query("www.example.cx.", DNSMessage.ADDRESS).getAnswer(0));
        DNSMessage m = query("v6.example.cx", DNSMessage.AAAA);
        assertEquals(2, m.getNumberOfAnswers());
        assertEquals(DNSMessage.AAAA, m.getType(1));
        assertEquals("v6.example.cx.", m.getDomainName(1));
        // The two AAAA answers may come back in either order, so they are sorted before comparing
        // against the uncompressed IPv6 forms.
        String[] v6 = {m.getAnswer(0), m.getAnswer(1)};
        Arrays.sort(v6);
        assertEquals("[2001:db8:0:0:0:0:0:1, 2001:db8:0:0:0:0:0:2]", Arrays.toString(v6));
        assertEquals(LONG_TXT, query("long.example.cx", DNSMessage.TEXT).getAnswer(0));
        // Type 99 has no named constant, and its rdata is reported as upper-case hex.
        assertEquals("C0FF0A0B", query("bin.example.cx", 99).getAnswer(0));
    }
}
