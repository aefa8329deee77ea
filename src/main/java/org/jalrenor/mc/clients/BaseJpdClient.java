/*
 * Base for clients of one JPD at a fixed base URL. Subclasses supply the REST executors and the
 * Access executor, and each accessor builds a fresh service client from them plus the shared URL,
 * resolver factory and timeouts. Access join failures go through throwClientJoinException, which
 * maps them to typed exceptions with the shared mapper. close releases only the Access executor.
 */
package org.jalrenor.mc.clients;

import java.io.Closeable;
import java.io.IOException;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.mc.clients.config.ConfigClient;
import org.jalrenor.mc.clients.edgestatus.EdgeStatusClient;
import org.jalrenor.mc.clients.entitlement.EntitlementClient;
import org.jalrenor.mc.clients.federation.FederationClient;
import org.jalrenor.mc.clients.key.TrustedKeyClient;
import org.jalrenor.mc.clients.license.LicenseClient;
import org.jalrenor.mc.clients.lifecycle.LifecycleLinkClient;
import org.jalrenor.mc.clients.pdn.PdnUsageClient;
import org.jalrenor.mc.clients.projects.ProjectsClient;
import org.jalrenor.mc.clients.proxy.ProxyClient;
import org.jalrenor.mc.clients.replication.ReplicationClient;
import org.jalrenor.mc.clients.rest.ForbiddenException;
import org.jalrenor.mc.clients.rest.RestExecutor;
import org.jalrenor.mc.clients.rest.Timeouts;
import org.jalrenor.mc.clients.rest.UnreachableException;
import org.jalrenor.mc.clients.rest.UnrecoverableClientException;
import org.jalrenor.mc.clients.servicetrust.ServiceTrustClient;
import org.jalrenor.mc.clients.storage.StorageClient;
import org.jalrenor.mc.clients.token.TokenClient;
import org.jalrenor.mc.clients.topology.JpdTopologyClient;
import org.jalrenor.mc.clients.topology.TopologyClient;
import org.jalrenor.mc.clients.usage.UsageClient;
import org.jalrenor.mc.clients.version.VersionClient;
import org.jalrenor.mc.jdbc.repositories.JpdTokenRepositoryFacade;
import org.jalrenor.primitives.NodeIdSupplier;
import org.jalrenor.primitives.ServiceIdSupplier;
import org.jalrenor.primitives.ServiceType;
import org.mapstruct.factory.Mappers;

@Slf4j
public abstract class BaseJpdClient implements JpdClient {

    /**
     * The mapper holds no state, so one instance is shared by all subclasses.
     */
    private static final AccessExceptionMapper ACCESS_CLIENT_EXCEPTION_MAPPER = Mappers.getMapper(AccessExceptionMapper.class);

    protected final NodeIdSupplier nodeIdSupplier;
    protected final JpdBaseUrl jpdBaseUrl;
    protected final JpdUrlResolverFactory jpdUrlResolverFactory;
    final JpdTokenRepository jpdTokenRepository;
    final Timeouts timeouts;
    final ServiceIdSupplier jfmcServiceIdSupplier;

    BaseJpdClient(DataSource dataSource,
                  NodeIdSupplier nodeIdSupplier,
                  JpdUrlResolverFactory jpdUrlResolverFactory,
                  JpdBaseUrl jpdBaseUrl,
                  Timeouts timeouts,
                  ServiceIdSupplier jfmcServiceIdSupplier) {
        this.nodeIdSupplier = nodeIdSupplier;
        this.jpdBaseUrl = jpdBaseUrl;
        this.jpdUrlResolverFactory = jpdUrlResolverFactory;
        // The token repository is built here over the given data source rather than passed in.
        this.jpdTokenRepository = new JpdTokenRepositoryFacade(dataSource);
        this.timeouts = timeouts;
        this.jfmcServiceIdSupplier = jfmcServiceIdSupplier;
    }

    /**
     * Used by federation() and close(); close() tolerates a null result.
     */
    abstract AccessClientCallExecutor getAccessClientCallExecutor();

    abstract RestExecutor getRestExecutor();

    /**
     * Only topology() uses this executor; every other REST-based accessor uses getRestExecutor().
     */
    abstract RestExecutor getTopologyRestExecutor();

    @Override
    public TokenClient token() {
        // Token, license and version clients are the only ones given the async timeout.
        return new TokenClient(getRestExecutor(), jpdUrlResolverFactory, jpdBaseUrl, jfmcServiceIdSupplier, timeouts.getAsyncTimeoutMillis());
    }

    public FederationClient federation() {
        return new FederationClient(getAccessClientCallExecutor(), jpdBaseUrl, jpdUrlResolverFactory);
    }

    @Override
    public TopologyClient topology() {
        return new JpdTopologyClient(jpdBaseUrl, jpdUrlResolverFactory, getTopologyRestExecutor());
    }

    public ProjectsClient projects() {
        return new ProjectsClient(jpdBaseUrl, jpdUrlResolverFactory, getRestExecutor());
    }

    @Override
    public ReplicationClient replications() {
        return new ReplicationClient(jpdBaseUrl, jpdUrlResolverFactory, getRestExecutor());
    }

    /**
     * Only the Access executor is closed here; the REST executors are left alone by this method.
     */
    void close() {
        close(getAccessClientCallExecutor(), "Access Java Client Executor");
    }

    /**
     * A failure to close is logged as a warning and swallowed, so the caller's shutdown continues.
     */
    private void close(Closeable closeable, String name) {
        if (closeable != null) {
            log.debug("Closing {} of {}...", name, jpdBaseUrl);
            try {
                closeable.close();
            } catch (IOException e) {
                log.warn("Error when closing {}: {}", name, e.getMessage(), e);
            }
        }
    }

    public ConfigClient config() {
        return new ConfigClient(jpdBaseUrl, jpdUrlResolverFactory, getRestExecutor());
    }

    @Override
    public LicenseClient license() {
        return new LicenseClient(jpdBaseUrl, jpdUrlResolverFactory, getRestExecutor(), timeouts.getAsyncTimeoutMillis());
    }

    public ProxyClient proxy() {
        return new ProxyClient(jpdBaseUrl, jpdUrlResolverFactory, getRestExecutor());
    }

    public PdnUsageClient pdnUsage() {
        // Same client type as trackerPdnUsageClient; the two differ only in the service type
        // passed, REPLICATOR here and TRACKER there.
        return new PdnUsageClient(jpdBaseUrl, jpdUrlResolverFactory, getRestExecutor(), ServiceType.REPLICATOR);
    }

    public PdnUsageClient trackerPdnUsageClient() {
        return new PdnUsageClient(jpdBaseUrl, jpdUrlResolverFactory, getRestExecutor(), ServiceType.TRACKER);
    }

    /**
     * Always ends by throwing. The mapper's result is thrown inside the try, and the four mapped
     * types are rethrown unchanged. Anything else, such as a failure while creating the resolver,
     * is wrapped in IllegalStateException. UnrecoverableClientException is absent from the throws
     * clause, so it must be unchecked. Example: an AccessClientHttpException with status 403
     * leaves as ForbiddenException.
     */
    void throwClientJoinException(Exception accessException) throws ForbiddenException, UnreachableException, BadTokenJpdException {

        try {

            // The resolver targets the ACCESS service at this client's base URL; the mapper passes
            // it into the exceptions it builds.
            JpdServiceRestUrlResolver restUrlResolver = jpdUrlResolverFactory.create(jpdBaseUrl, ServiceType.ACCESS);

            throw ACCESS_CLIENT_EXCEPTION_MAPPER.map(
                    accessException,
                    restUrlResolver
            );
        } catch (ForbiddenException |
                 UnreachableException |
                 UnrecoverableClientException |
                 BadTokenJpdException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public TrustedKeyClient trustedKey() {
        return new TrustedKeyClient(jpdBaseUrl, jpdUrlResolverFactory, getRestExecutor());
    }

    @Override
    public EdgeStatusClient edgeStatus() {
        return new EdgeStatusClient(jpdBaseUrl, jpdUrlResolverFactory, getRestExecutor());
    }

    @Override
    public VersionClient version() {
        return new VersionClient(getRestExecutor(), jpdUrlResolverFactory, jpdBaseUrl, timeouts.getAsyncTimeoutMillis());
    }

    @Override
    public StorageClient storage() {
        return new StorageClient(jpdBaseUrl, jpdUrlResolverFactory, getRestExecutor());
    }

    public LifecycleLinkClient lifecycleLink() {
        return new LifecycleLinkClient(jpdBaseUrl, jpdUrlResolverFactory, getRestExecutor());
    }

    public UsageClient usage() {
        return new UsageClient(jpdBaseUrl, jpdUrlResolverFactory, getRestExecutor());
    }

    public EntitlementClient entitlement() {
        return new EntitlementClient(jpdBaseUrl, jpdUrlResolverFactory, getRestExecutor());
    }

    public ServiceTrustClient serviceTrust() {
        return new ServiceTrustClient(jpdBaseUrl, jpdUrlResolverFactory, getRestExecutor());
    }
}
