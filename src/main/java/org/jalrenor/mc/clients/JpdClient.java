/*
 * Interface giving per-service clients for one JPD. BaseJpdClient implements it by building a new
 * client on each call and adds further accessors, such as federation, outside this interface.
 */
package org.jalrenor.mc.clients;

import org.jalrenor.mc.clients.edgestatus.EdgeStatusClient;
import org.jalrenor.mc.clients.key.TrustedKeyClient;
import org.jalrenor.mc.clients.license.LicenseClient;
import org.jalrenor.mc.clients.replication.ReplicationClient;
import org.jalrenor.mc.clients.storage.StorageClient;
import org.jalrenor.mc.clients.token.TokenClient;
import org.jalrenor.mc.clients.topology.TopologyClient;
import org.jalrenor.mc.clients.version.VersionClient;

public interface JpdClient {

    TopologyClient topology();

    LicenseClient license();

    VersionClient version();

    TokenClient token();

    TrustedKeyClient trustedKey();

    EdgeStatusClient edgeStatus();

    ReplicationClient replications();

    StorageClient storage();
}
