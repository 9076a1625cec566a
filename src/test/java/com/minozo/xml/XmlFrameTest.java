/*
 * Checks `XmlFrame` parsing from a string, moving into child nodes and across siblings, CDATA,
 * DOCTYPE and processing-instruction text, incomplete input completed by `add`, copies that keep
 * working after a deep document, and the error context attached to `XmlException`.
 */
package com.minozo.xml;

import junit.framework.TestCase;

/**
 * Tests parsing, stepping, partial input and error reports of XmlFrame.
 */
public class XmlFrameTest extends TestCase
{
    public void testParseAndStep() throws Exception
    {
        XmlFrame f = new XmlFrame("<a x='1'><b>hi</b><c/></a>");
        assertEquals("a", f.getName());
        // The attribute is found with "X" though written as "x", and the value of an element is
        // its raw inner markup.
        assertEquals("1", f.getAttribute("X"));
        assertEquals("<b>hi</b><c/>", f.getValue());
        assertEquals(1, f.getDepth());
        // `step` enters the first child, and `nextNode` moves to the next sibling, returning false
        // once none is left.
        f.step();
        assertEquals("b", f.getName());
        assertEquals("hi", f.getValue());
        assertTrue(f.nextNode());
        assertEquals("c", f.getName());
        assertFalse(f.nextNode());
        f = new XmlFrame("<![CDATA[a<b]]>");
        assertEquals("a<b", f.getValue());
        assertEquals("<![CDATA[a<b]]>", f.toString());
        f = new XmlFrame("<!DOCTYPE note SYSTEM 'n.dtd'>");
        assertEquals("DOCTYPE note SYSTEM 'n.dtd'", f.getValue());
        assertEquals("<!DOCTYPE note SYSTEM 'n.dtd'>", f.toString());
        assertEquals("<?xml version='1.0'?>", new XmlFrame("<?xml version='1.0'?>").toString());
        // An unclosed root is partial, not complete, until `add` supplies the closing tag.
        f = new XmlFrame("<a><b/>");
        assertTrue(!f.isComplete() && f.isPartial());
        f.add("</a>");
        assertTrue(f.isComplete());
        assertEquals("a", f.getName());
        f = new XmlFrame("<a/><b>");
        // The unclosed `<b>` after `<a/>` is not a next node, and asking again still gives false.
        assertFalse(f.nextNode());
        assertFalse(f.nextNode());
    }

    public void testGrownCopies() throws Exception
    {
        String deep = "";
        for (int i = 0; i < 20; i++) deep = "<n>" + deep + "</n>";
        XmlFrame f = new XmlFrame(deep);
        f.step();
        f.reset();
        // One copy is made by `cloneXML` and one by `copyInto` on an empty frame; after the frame
        // had stepped into 20 levels, each copy must still step and then take the whole document
        // again through `replace`.
        XmlFrame[] copies = { f.cloneXML(), new XmlFrame() };
        f.copyInto(copies[1]);
        for (int i = 0; i < copies.length; i++)
        {
            copies[i].step();
            assertEquals("n", copies[i].getName());
            copies[i].replace(deep);
            assertEquals(19, copies[i].getDepth());
        }
    }

    public void testErrors()
    {
        // Each case pairs input with the expected error context: null for a mismatched close tag,
        // otherwise the text around the bad unquoted value, which is marked with #[ ]#; in the
        // third case only the ten characters before the value are kept.
        String[][] cases = {
            {"<a></b>", null},
            {"<a><b x=1/>0123456789012345678</a>", "<a><b x=#[1]#/>0123456789012345678</a>"},
            {"0123456789012345<q x=1/>", "12345<q x=#[1]#/>"} };
        for (int i = 0; i < cases.length; i++)
        {
            try { new XmlFrame(cases[i][0]); fail(cases[i][0]); }
            catch (XmlException e) { assertEquals(cases[i][1], e.getErrorContext()); }
        }
    }
}
