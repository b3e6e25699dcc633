/*
 * Groups are expected in the order each key first appears: b, a, c.
 */
package com.calravel.commons.func;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class SeqTest {

    @Test
    public void groupsKeepFirstSeenOrder() {
        final Seq<String> seq = Seq.from(Arrays.asList("b1", "a1", "b2", "c1", "a2"));
        // Each group keeps its input order, so the b group joins to b1+b2.
        assertEquals(Arrays.asList("b1+b2", "a1+a2", "c1"),
                seq.groupBy((String s) -> s.charAt(0))
                        .mapOnValues(group -> String.join("+", group.asCollection()))
                        .toList());
    }
}
