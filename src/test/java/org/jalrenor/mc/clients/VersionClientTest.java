/*
 * Sets the version the remote reports and checks that a paired remote's version client parses it
 * into a Version equal to one built from the same text.
 */
package org.jalrenor.mc.clients;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.jalrenor.primitives.Version;
import org.junit.jupiter.api.Test;

class VersionClientTest {

    @Test
    void readsTheVersionOfARemoteJpd() throws Exception {
        try (JpdTestEnvironment env = new JpdTestEnvironment()) {
            env.jpd.setVersion("7.90.1", "79001");
            assertEquals(new Version("7.90.1"), env.pairedRemote().version().getVersion());
        }
    }
}
