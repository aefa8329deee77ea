/*
 * Immutable retry settings: attempt limit and seconds to wait between attempts.
 */
package org.jalrenor.mc.clients;

import lombok.AllArgsConstructor;
import lombok.Value;

@AllArgsConstructor
@Value
public class HaConfig {

    int maxAttempts;

    int waitSecsBetweenAttempts;
}
