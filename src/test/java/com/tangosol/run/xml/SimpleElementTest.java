/*
 * Checks SimpleElement's attributes, safe accessors, cloning and XML output. The safe getters
 * return elements that are never attached, and clone gives a copy whose changes leave the original
 * intact.
 */
package com.tangosol.run.xml;

import org.junit.Test;

import static org.junit.Assert.*;

public class SimpleElementTest
    {
    @Test
    public void testAttributesAndSafeAccess()
        {
        SimpleElement xml = new SimpleElement("cache");
        xml.addAttribute("name").setString("orders");
        xml.addAttribute("id").setInt(1);
        // Adding "id" a second time replaces the first value, so the output shows a single id of
        // 2.
        xml.addAttribute("id").setInt(2);
        // Values set through safe accessors are not kept: x and child stay absent, and later safe
        // reads return the defaults 7 and 0.
        xml.getSafeAttribute("x").setInt(5);
        xml.getSafeElement("child").setString("v");
        assertNull(xml.getAttribute("x"));
        assertNull(xml.getElement("child"));
        assertEquals("child", xml.getSafeElement("child").getName());
        assertEquals(7, xml.getSafeElement("child").getInt(7));
        assertEquals(0L, xml.getSafeAttribute("x").getLong());
        assertEquals("<cache name=\"orders\" id=\"2\"/>", xml.toString());
        }

    @Test
    public void testCloneIndependenceAndToString()
        {
        SimpleElement xml = new SimpleElement("config");
        xml.addAttribute("a").setString("x");
        xml.addElement("partition-count").setInt(31);
        SimpleElement copy = (SimpleElement) xml.clone();
        assertEquals(xml, copy);
        assertEquals(xml.hashCode(), copy.hashCode());
        copy.addAttribute("a").setString("y");
        copy.getElement("partition-count").setInt(7);
        copy.addElement("more");
        assertEquals("<config a=\"x\"><partition-count>31</partition-count></config>", xml.toString());
        assertFalse(xml.equals(copy));
        // In toString, element text escapes <, >, & and the double quote.
        xml.getElement("partition-count").setString("a<b & \"c\">");
        assertEquals("<config a=\"x\"><partition-count>a&lt;b &amp; &quot;c&quot;&gt;</partition-count></config>",
                xml.toString());
        }
    }
