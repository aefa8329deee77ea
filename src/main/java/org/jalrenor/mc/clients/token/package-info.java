@ParametersAreNonnullByDefault
package org.jalrenor.mc.clients.token;

import javax.annotation.ParametersAreNonnullByDefault;
