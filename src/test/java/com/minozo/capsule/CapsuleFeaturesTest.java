/*
 * Checks the capsule API from the caller's side: parsing and writing XML, typed attribute values,
 * the four ways of combining two capsules, comparison, path queries, the cache, file and
 * object-stream round trips, listener callbacks, attribute slots and Properties conversion. Most
 * tests build small capsules inline or through the cfg helper and compare their toXML text with an
 * exact expected string, so attribute order, escaping and the placement of child capsules before
 * attributes are all part of what is checked. The output helper captures System.out, so the main
 * methods of other classes can be checked by what they print.
 */
package com.minozo.capsule;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import junit.framework.TestCase;

import com.minozo.xml.XmlFrame;

/**
 * Tests capsule behaviour the other capsule tests leave out: XML round trips, typed attributes,
 * update, merge, join and sync, comparison, paths, the cache, files, serialization, listeners,
 * slots and properties.
 */
public class CapsuleFeaturesTest extends TestCase
{
    /**
     * The root carries name, id and seq, one child capsule and typed attributes; the XML
     * round-trip test and the file and serialization tests reuse it as a small capsule of mixed
     * parts.
     */
    private static final String CFG = "<Config name=\"main\" id=\"7\" seq=\"3\">"
        + "<Server name=\"s1\"><Attribute name=\"up\" type=\"Boolean\">true</Attribute></Server>"
        + "<Attribute name=\"host\" type=\"String\">localhost</Attribute>"
        + "<Attribute name=\"port\" type=\"Integer\">8080</Attribute></Config>";

    /** Records listener calls, one line each; not serializable. */
    static class Recorder implements ICapsuleListener
    {
        /**
         * Each callback appends one line to log, so the exact string asserted in
         * testListenersAndWatch fixes both which callbacks fire and in what order.
         */
        StringBuffer log = new StringBuffer();
        public void dataCapsuleAttributeModified(DataCapsule t, String n, Object o, Object v) { log.append("attr " + n + " " + o + "->" + v + "\n"); }
        public void dataCapsuleAttributesCleared(DataCapsule t) { log.append("cleared\n"); }
        public void dataCapsuleStructureModified(DataCapsule t) { log.append("structure " + t.getType() + "\n"); }
        public void dataCapsuleModified(DataCapsule t, String n, Object o, Object v) { log.append(n + " " + o + "->" + v + "\n"); }
        public void dataCapsuleReset(DataCapsule t) { log.append("reset\n"); }
    }

    /** Runs a main method and returns what it printed. */
    private static String output(Runnable r)
    {
        // The old stream is put back in the finally block, so a failing main method cannot leave
        // later tests writing into the buffer.
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try { r.run(); } finally { System.setOut(old); }
        return out.toString();
    }

    public void testXmlRoundTripAndNamespace() throws Exception
    {
        DataCapsule c = new DataCapsule(new XmlFrame(CFG));
        // toXML writes seq before id, so the expected text is CFG with those two attributes
        // swapped; everything else comes back byte for byte.
        assertEquals(CFG.replace(" id=\"7\" seq=\"3\"", " seq=\"3\" id=\"7\""), c.toXML());
        // Indented output must parse back to a capsule equal to the original, and must also give
        // the same compact XML when read through createCapsule.
        assertEquals(c, new DataCapsule(c.toIndentedXML()));
        assertEquals(c.toXML(), DataCapsule.createCapsule(c.toIndentedXML()).toXML());
        DataCapsule odd = new DataCapsule();
        odd.setName("a\"b & <c>");
        odd.setClassName("x<y");
        odd.setIdentifier("1&2");
        // A capsule with no type set is written as a DataCapsule element, so it is wrapped in a
        // root and fetched back by that type; quotes, ampersands and angle brackets in name, class
        // name and identifier must be escaped on write and restored on read.
        DataCapsule back = new DataCapsule("<R>" + odd.toXML() + "</R>").getChild("DataCapsule");
        assertEquals("a\"b & <c>|x<y|1&2", back.getName() + "|" + back.getClassName() + "|" + back.getIdentifier());
        c.setNamespace("cfg");
        // With a namespace set, the prefix is written on the closing tag too, and the indented
        // form puts a newline before it.
        assertTrue(c.toIndentedXML().endsWith("\n</cfg:Config>"));
        // Parsing the prefixed XML keeps the prefix as part of the type.
        assertEquals("cfg:Config", new DataCapsule(c.toXML()).getType());
    }

    public void testTypedAttributes() throws Exception
    {
        DataCapsule c = new DataCapsule();
        c.set("s", (short) 7);
        c.set("f", 2.5f);
        c.set("l", 6L);
        c.set("bytes", new byte[] {1, 2, 3});
        // A byte array is stored in its string form, and getBytes turns it back into the same
        // three bytes.
        assertEquals("AQID", c.get("bytes"));
        assertEquals("[1, 2, 3]", Arrays.toString(c.getBytes("bytes")));
        assertEquals(7, c.getShort("s"));
        // l was stored as a long, yet getInt still reads 6 from it.
        assertEquals(6, c.getInt("l"));
        // The false argument makes the attribute read-only: insert then throws, and the XML
        // carries access="RO".
        c.setAttribute("ro", "x", false);
        try { c.insert("ro", "y"); fail(); }
        catch (IllegalArgumentException e) { assertEquals("Can not set new value: Attribute \"ro\" is read-only", e.getMessage()); }
        assertEquals("<Attribute name=\"ro\" access=\"RO\" type=\"String\">x</Attribute>", c.getAttribute("ro").toXML());
        Map map = new HashMap();
        map.put("k", "v<");
        c.set("map", map);
        // The nested array holds a string, another array with an Integer, and the map, each with
        // characters that must be escaped, so both the copy constructor and the XML path must keep
        // the whole structure.
        c.set("nest", new Object[] {"a&", new Object[] {"b", new Integer(2)}, map});
        c.set("z", "last");
        assertEquals(c, new DataCapsule(c));
        DataCapsule back = new DataCapsule(c.toXML());
        assertEquals(c.toXML(), back.toXML());
        assertEquals("v<", ((Map) ((Object[]) back.getAttribute("nest").getValue())[2]).get("k"));
        // An Attribute element without a type attribute is read as a String.
        back = new DataCapsule("<C><Attribute name=\"x\">v</Attribute></C>");
        assertEquals(Attribute.STRING_TYPE, back.getAttributeType("x"));
        assertEquals("v", back.get("x"));
        // Type code 14 is not a known type, so the conversion fails with an AttributeException
        // naming the code.
        try { Attribute.convertObjectToType("1", 14); fail(); }
        catch (AttributeException e) { assertEquals("Unable to convert an object to unknown type 14", e.getMessage()); }
    }

    /**
     * Setting a null value leaves that attribute out, so cfg("1", "2", null, ...) has only a and
     * b; the single Kid child differs by name between the capsules built below.
     */
    private static DataCapsule cfg(String a, String b, String c, String kid) throws Exception
    {
        DataCapsule cap = new DataCapsule();
        cap.setType("Cfg");
        cap.setName("n");
        cap.set("a", a);
        cap.set("b", b);
        cap.set("c", c);
        DataCapsule k = new DataCapsule();
        k.setType("Kid");
        k.setName(kid);
        cap.add(k);
        return cap;
    }

    /**
     * a holds a=1, b=2 and Kid k1; b holds a=10, c=30 and Kid k2. update only changes attributes a
     * already has (a becomes 10, c is not added); merge also adds b's new attributes and children;
     * join adds only what is missing, so a stays 1; sync makes the result match b, dropping b and
     * k1.
     */
    public void testUpdateMergeJoinSync() throws Exception
    {
        DataCapsule a = cfg("1", "2", null, "k1");
        DataCapsule b = cfg("10", null, "30", "k2");
        String head = "<Cfg name=\"n\"><Kid name=\"k1\"/>";
        String k2 = "<Kid name=\"k2\"/>";
        String[] expect = {
            head + at("a", "10") + at("b", "2") + "</Cfg>",
            head + k2 + at("a", "10") + at("b", "2") + at("c", "30") + "</Cfg>",
            head + k2 + at("a", "1") + at("b", "2") + at("c", "30") + "</Cfg>",
            "<Cfg name=\"n\">" + k2 + at("a", "10") + at("c", "30") + "</Cfg>" };
        for (int i = 0; i < 4; i++)
        {
            DataCapsule c = (DataCapsule) a.clone();
            assertTrue(i == 0 ? c.update(b) : i == 1 ? c.merge(b) : i == 2 ? c.join(b) : c.sync(b));
            assertEquals(expect[i], c.toXML());
        }
        DataCapsule other = (DataCapsule) a.clone();
        other.setName("x");
        // Capsules with different names are not updated, and update reports false.
        assertFalse(other.update(b));
        DataCapsule ro = cfg("1", null, "3", "k1");
        ro.setAttribute("b", "2", false);
        // The read-only b keeps 2 although the source offers 20, while a and c still take the new
        // values.
        assertTrue(ro.update(cfg("10", "20", "30", "k1")));
        assertEquals("10 2 30", ro.get("a") + " " + ro.get("b") + " " + ro.get("c"));
    }

    private static String at(String name, String value)
    {
        return "<Attribute name=\"" + name + "\" type=\"String\">" + value + "</Attribute>";
    }

    public void testComparator() throws Exception
    {
        // The dump lists added then deleted child capsules, then added, changed and deleted
        // attributes, each line ending in CRLF.
        CapsuleComparator cc = cfg("1", "2", null, "k1").getCapsuleComparator(cfg("10", null, "30", "k2"));
        assertFalse(cc.isEquivalent());
        assertEquals("Capsule 'Kid' name='k2' has been added\r\n"
                     + "Capsule 'Kid' name='k1' has been deleted\r\n"
                     + "Attribute 'c' type='String' has been added\r\n"
                     + "Attribute 'a' type='String' has been changed\r\n"
                     + "Attribute 'b' type='String' has been deleted\r\n", cc.dump());
        DataCapsule same = cfg("1", "2", null, "k1");
        assertTrue(same.getCapsuleComparator(cfg("1", "2", null, "k1")).isEquivalent());
        assertEquals("Capsules are equivalent", same.getCapsuleComparator(same).dump());
        // Only the child's name differs here, and that alone is enough to break equivalence.
        assertFalse(cfg("1", "2", null, "k1").getCapsuleComparator(cfg("1", "2", null, "k2")).isEquivalent());
    }

    public void testPathsAndNavigation() throws Exception
    {
        DataCapsule tree = new DataCapsule("<Root><Cat name=\"Bob\"><Kitten name=\"Lucy\"/><Kitten name=\"Baily\"/></Cat><Dog/></Root>");
        // A path starts at the root's own type, so /Cat matches nothing while //Kitten matches at
        // any depth.
        List found = new CapsulePath("/Root/Cat/Kitten").query(tree);
        assertEquals(2, found.size());
        assertEquals("Lucy", ((DataCapsule) found.get(0)).getName());
        assertEquals(0, new CapsulePath("/Cat").query(tree).size());
        assertEquals(2, new CapsulePath("//Kitten").query(tree).size());
        assertEquals("/Root/Cat/Kitten", ((DataCapsule) found.get(0)).getPath());
        // Depth counts from the root at 0, so a kitten under Cat is at 2.
        assertEquals(2, ((DataCapsule) found.get(0)).getDepth());
        DataCapsule top = new DataCapsule();
        top.setType("Top");
        DataCapsule leaf = new DataCapsule();
        leaf.setType("Leaf");
        // addChildAtPath creates the missing A and B capsules on the way down before adding the
        // leaf.
        top.addChildAtPath(leaf, "/A/B");
        assertEquals("<Top><A><B><Leaf/></B></A></Top>", top.toXML());
        assertEquals("/Top/A/B/Leaf", leaf.getPath());
        // Called with no arguments, the stepper's main method prints a result count of 0 as its
        // last line.
        assertTrue(output(new Runnable() { public void run() { CapsulePathStepper.main(new String[0]); } })
                   .endsWith("0 Results:" + System.getProperty("line.separator")));
    }

    public void testCache() throws Exception
    {
        CapsuleCache cache = new CapsuleCache();
        DataCapsule c = new DataCapsule("<Job id=\"1\"/>");
        cache.update(c);
        // The cache keys a capsule by type and id; one hit and one miss give a hit ratio of 50
        // percent.
        assertSame(c, cache.retrieve("Job", "1"));
        assertNull(cache.retrieve("Job", "2"));
        assertEquals(50.0f, cache.getHitRatio(), 0.001f);
        cache.delete("Job", "1");
        assertTrue(cache.isEmpty());
        cache.update(c);
        // With a negative age every entry counts as expired, so the capsule added just before is
        // dropped.
        cache.expire(-1000);
        assertFalse(cache.contains("Job", "1"));
        // A capsule with no id cannot be cached and makes update throw.
        try { cache.update(new DataCapsule()); fail(); } catch (CapsuleCacheException e) { }
    }

    public void testFiles() throws Exception
    {
        DataCapsule c = new DataCapsule(CFG);
        StringBuffer text = new StringBuffer();
        // 1200 copies of a non-ASCII character must come back unchanged after save and load.
        for (int i = 0; i < 1200; i++) text.append('\u00e9');
        c.set("text", text.toString());
        File dir = new File("target");
        dir.mkdirs();
        File file = new File(dir, "capsule-features.xml");
        c.save(file);
        assertEquals(c, DataCapsule.read(file));
        assertEquals(c, DataCapsule.read(file.toURI()));
        assertEquals(c, DataCapsule.getCapsule(dir, "capsule-features.xml"));
        DataCapsule loaded = new DataCapsule();
        loaded.load(file);
        // None of the process's open file descriptors may still point at the file once load
        // returns, so load must have closed what it opened.
        File[] fds = new File("/proc/self/fd").listFiles();
        for (int i = 0; i < fds.length; i++)
            assertFalse(fds[i].getCanonicalPath().equals(file.getCanonicalPath()));
        assertEquals(text.toString(), loaded.get("text"));
        assertEquals(c.toXML(), loaded.toXML());
        file.delete();
        // Once the file is deleted, read reports the failure as a DataCapsuleException.
        try { DataCapsule.read(file); fail(); } catch (DataCapsuleException e) { }
    }

    public void testSerializationWithSlotAndListener() throws Exception
    {
        DataCapsule c = new DataCapsule(CFG);
        c.addAttributeSlot(new AttributeSlot("port", Attribute.INTEGER_TYPE, true, new Integer(80), "tcp"));
        // Recorder is not Serializable, so writeObject succeeds only if the capsule leaves its
        // listeners out of the stream; the slot and its default value must survive.
        c.addCapsuleListener(new Recorder());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(c);
        DataCapsule back = (DataCapsule) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(c, back);
        assertEquals(new Integer(80), back.getAttributeSlot("port").getDefaultValue());
    }

    public void testListenersAndWatch() throws Exception
    {
        DataCapsule c = new DataCapsule();
        Recorder r = new Recorder();
        c.addCapsuleListener(r);
        DataCapsule kid = new DataCapsule();
        c.set("x", 1);
        c.set("x", 2);
        c.removeAttribute("x");
        c.setName("nm");
        c.setType("T");
        c.add(kid);
        c.remove(kid);
        c.clearAttributes();
        c.reset();
        // Attribute changes report old and new values with null for absent; name and type go
        // through the generic callback; adding and then removing the child yields a single
        // structure line.
        assertEquals("attr x null->1\nattr x 1->2\nattr x 2->null\nname null->nm\ntype DataCapsule->T\n"
                     + "structure T\ncleared\nreset\n", r.log.toString());
        c.set("a", "1");
        // watch takes the current state as the baseline, so the capsule is unmodified until the
        // next set.
        c.watch();
        assertFalse(c.isModified());
        c.set("a", "2");
        assertTrue(c.isModified());
        c.clearModified();
        assertFalse(c.isModified());
    }

    public void testSlots() throws Exception
    {
        DataCapsule c = new DataCapsule();
        c.setType("Job");
        c.addAttributeSlot(new AttributeSlot("port", Attribute.INTEGER_TYPE, true, new Integer(80), "tcp"));
        assertFalse(c.isValid());
        // A required slot with no attribute is reported first; a value of the wrong type is
        // reported once the attribute exists.
        assertEquals("Required attribute 'port' is missing", c.getValidationError());
        c.set("port", "x");
        assertFalse(c.isValid());
        assertEquals("Attribute 'port' is not of type 'Integer'", c.getValidationError());
        c.removeAttribute("port");
        // setDefaults fills the removed port with the slot's default of 80, which makes the
        // capsule valid; createCapsule writes the slot's unit into the attribute.
        c.setDefaults();
        assertTrue(c.isValid());
        assertEquals("<Job><Attribute name=\"port\" unit=\"tcp\" type=\"Integer\">80</Attribute></Job>", c.createCapsule().toXML());
    }

    public void testProperties()
    {
        Properties p = new Properties();
        p.setProperty("k", "v");
        p.put("n", new Integer(3));
        DataCapsule c = new DataCapsule(p);
        // A String property becomes a String attribute and an Integer one stays Integer;
        // toProperties gives the value back as text, toTypedProperties as the Integer.
        assertEquals("<Properties>" + at("k", "v") + "<Attribute name=\"n\" type=\"Integer\">3</Attribute></Properties>", c.toXML());
        assertEquals("3", c.toProperties().getProperty("n"));
        assertEquals(new Integer(3), c.toTypedProperties().get("n"));
    }

    public void testCtorPerformanceSample()
    {
        // Three passes of each run are enough for the sample to print its success lines, which the
        // test finds in the captured output.
        String out = output(new Runnable() { public void run() {
            CtorPerformance test = new CtorPerformance();
            test.runStringParse(3);
            test.runClone(3);
        } });
        assertTrue(out, out.indexOf("Parse Success!") > 0 && out.indexOf("Clone Success!") > 0);
    }
}
