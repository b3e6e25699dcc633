/*
 * Tests the Simple XML serializer behind SerDes.XML. A two-item list written under a results root
 * must read back in order. XmlList.from must give an empty list for null or for a document with no
 * items. A root that does not match must fail with IOException.
 */
package com.calravel.commons.serialization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calravel.commons.serialization.simplexml.XmlList;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

public class SerDesTest {

    @Root(name = "item")
    public static class Item {
        @Element(name = "name")
        public String name;
    }

    @Root(name = "results")
    public static class Items implements XmlList<Item> {
        /**
         * Inline puts each item element directly under results. With required false, a bare
         * <results/> still deserializes.
         */
        @ElementList(name = "item", inline = true, required = false)
        public List<Item> items;

        @Override
        public List<Item> list() {
            return items;
        }
    }

    private static Item item(String name) {
        final Item i = new Item();
        i.name = name;
        return i;
    }

    @Test
    public void xmlRoundTrip() throws IOException {
        final Items in = new Items();
        in.items = Arrays.asList(item("a"), item("b"));
        final String xml = SerDes.XML.get().serialize(in);
        assertTrue(xml, xml.startsWith("<results>"));
        final Items out = SerDes.XML.get().deserialize(xml, Items.class);
        // Index 1 must be "b", so element order survives the round trip.
        assertEquals("b", out.getData().get(1).name);
        assertEquals(2, XmlList.from(out).size());
    }

    @Test
    public void xmlListFromIsNullSafe() throws IOException {
        assertTrue(XmlList.from(null).isEmpty());
        assertTrue(XmlList.from(SerDes.XML.get().deserialize("<results/>", Items.class)).isEmpty());
    }

    @Test(expected = IOException.class)
    public void deserializeFailsWithIOException() throws IOException {
        // Item's root is named item, so a document rooted at other must be rejected, and the
        // rejection is expected as IOException.
        SerDes.XML.get().deserialize("<other/>", Item.class);
    }
}
