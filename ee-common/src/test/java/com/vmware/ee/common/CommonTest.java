/*
 * Tests three helpers: filtering and selection with a predicate, the SSL context hook that the
 * connection factory consults when it opens a connection, and the version banner text.
 */
package com.vmware.ee.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLContext;

import org.junit.Test;

public class CommonTest {

    /**
     * Keeps integers whose remainder by 2 is zero; a negative odd number leaves -1, so it is
     * rejected too.
     */
    private static final Filter<Integer> EVEN = new Filter<Integer>() {
        public boolean apply(Integer i) {
            return i % 2 == 0;
        }
    };

    @Test
    public void filterKeepsMatchesInOrderAndSelectTakesTheFirstOrTheDefault() {
        // With 1, 4, 3, 6, filter keeps 4 and 6 in input order and select returns the first match,
        // 4. A list with no match gives null, or the default 0 when one is passed.
        List<Integer> l = Arrays.asList(1, 4, 3, 6);
        assertEquals(Arrays.asList(4, 6), FilterUtil.filter(l, EVEN));
        assertEquals(Integer.valueOf(4), FilterUtil.select(l, EVEN));
        assertNull(FilterUtil.select(Arrays.asList(1, 3), EVEN));
        assertEquals(Integer.valueOf(0), FilterUtil.select(Arrays.asList(1, 3), EVEN, 0));
    }

    @Test
    public void theFactorysSslContextInitializerIsUsedWhenAConnectionOpens() throws Exception {
        final SSLContext sc = SSLContext.getInstance("TLS");
        sc.init(null, null, null);
        // A one-element array lets the anonymous initializer record its call, since a captured
        // local must be effectively final.
        final boolean[] used = new boolean[1];
        VimConnectionFactory.setSSLContextInitializer(new SSLContextInitializer() {
            public SSLContext initialize() {
                used[0] = true;
                return sc;
            }
        });
        try {
            VimConnection connection = VimConnectionFactory.getConnection("localhost", "administrator", "vmware");
            assertTrue(used[0]);
            assertEquals("52a3c9e1-7d4b-4f0e-9a61-3b8f2c5d7e90", connection.getServiceId());
        } finally {
            // Resetting the static hook in finally keeps it from reaching other tests even when an
            // assertion fails.
            VimConnectionFactory.setSSLContextInitializer(null);
        }
    }

    @Test
    public void theVersionBannerNamesVersionAndBuild() {
        assertEquals("[4.1 (Build jenkins-Statsfeeder-697)]", ProductVersion.getVersion());
    }
}
