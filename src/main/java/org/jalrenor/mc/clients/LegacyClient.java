/*
 * Client for a legacy JPD. The constructor builds one remote executor that adds a lazily resolved
 * authorization token and the database-stored proxy to any call lacking them. That executor is
 * wrapped in a retrying executor driven by JpdRestCallFailureHandler. Every accessor creates a new
 * sub-client sharing this executor and the URL factory. initTokens seeds the token repository from
 * user credentials: first the ACCESS token, then an Artifactory token minted through the token
 * client.
 */
package org.jalrenor.mc.clients;

import java.time.Clock;
import java.time.Duration;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.mc.clients.edgestatus.EdgeStatusClient;
import org.jalrenor.mc.clients.key.TrustedKeyClient;
import org.jalrenor.mc.clients.legacy.LegacyAccessClient;
import org.jalrenor.mc.clients.legacy.LegacyArtifactoryClient;
import org.jalrenor.mc.clients.legacy.LegacyTopologyClient;
import org.jalrenor.mc.clients.license.LicenseClient;
import org.jalrenor.mc.clients.replication.ReplicationClient;
import org.jalrenor.mc.clients.rest.AuthorizationToken;
import org.jalrenor.mc.clients.rest.Proxy;
import org.jalrenor.mc.clients.rest.RestCall;
import org.jalrenor.mc.clients.rest.RestExecutor;
import org.jalrenor.mc.clients.rest.RestExecutors;
import org.jalrenor.mc.clients.rest.Timeouts;
import org.jalrenor.mc.clients.storage.StorageClient;
import org.jalrenor.mc.clients.token.TokenClient;
import org.jalrenor.mc.clients.topology.TopologyClient;
import org.jalrenor.mc.clients.utils.ArtifactoryTokenUtils;
import org.jalrenor.mc.clients.utils.LazyAuthorizationTokenProviders;
import org.jalrenor.mc.clients.utils.ProxyUpdater;
import org.jalrenor.mc.clients.utils.RepositoryProxySelector;
import org.jalrenor.mc.clients.version.VersionClient;
import org.jalrenor.mc.jdbc.repositories.JpdTokenRepositoryFacade;
import org.jalrenor.mc.jdbc.repositories.ServiceRepositoryFacade;
import org.jalrenor.primitives.ServiceIdSupplier;
import org.jalrenor.primitives.ServiceType;

@Slf4j
public class LegacyClient implements JpdClient {

    protected final JpdBaseUrl jpdBaseUrl;
    protected final JpdUrlResolverFactory jpdUrlResolverFactory;
    private final RestExecutor remoteRestExecutor;
    /**
     * Caching wrapper around the proxy selected from the database; updateProxy changes it in
     * place, so calls that were given this provider pick up the new proxy.
     */
    private final CachingProxyProvider proxyProvider;
    private final ServiceIdSupplier jfmcServiceIdSupplier;
    /**
     * Resolves the token for each call from the token repository and service data; it is given
     * this::token as a method reference so it can obtain a TokenClient bound to this client.
     */
    private final LazyAuthorizationTokenProviders authorizationTokenProviders;
    private final JpdTokenRepository jpdTokenRepository;

    private final Timeouts timeouts;

    public LegacyClient(DataSource dataSource,
                        JpdUrlResolverFactory jpdUrlResolverFactory,
                        JpdBaseUrl jpdBaseUrl,
                        ServiceIdSupplier jfmcServiceIdSupplier,
                        RestExecutor restExecutor,
                        Timeouts timeouts,
                        Clock clock,
                        Duration threshold) {
        this.jpdUrlResolverFactory = jpdUrlResolverFactory;
        this.jpdBaseUrl = jpdBaseUrl;
        this.jfmcServiceIdSupplier = jfmcServiceIdSupplier;
        this.proxyProvider = new CachingProxyProvider(new RepositoryProxySelector(dataSource).getProxyProvider());
        this.jpdTokenRepository = new JpdTokenRepositoryFacade(dataSource);
        this.timeouts = timeouts;
        this.authorizationTokenProviders = new LazyAuthorizationTokenProviders(jpdBaseUrl, jfmcServiceIdSupplier, new ServiceRepositoryFacade(dataSource), jpdTokenRepository, this::token, clock, threshold);
        // Each outgoing call is rebuilt from a copy, and only the parts it lacks are filled in.
        RestExecutor restExecutorWithAuthAndProxies = RestExecutors.adapting(restExecutor, restCall -> {
            RestCall.RestCallBuilder<?> builder = restCall.toBuilder();
            if (!restCall.hasAuthentication()) {
                // The supplier runs when the token is needed rather than now, so each call reads
                // the current token; calls that already carry authentication keep their own.
                builder.authorizationTokenProvider(() -> this.authorizationTokenProviders.getAuthorizationTokenProvider(restCall).getToken());
            }
            /*
             * The proxy from the DB is used only if the call has no proxy set already.
             */
            if (restCall.getProxyProvider() == null) {
                builder.proxyProvider(this.proxyProvider);
            }
            return builder.build();
        });
        // With alwaysRetry false, only timeouts and Forbidden responses on non-ACCESS calls are
        // retried; every other RestException is not.
        this.remoteRestExecutor = RestExecutors.retrying(restExecutorWithAuthAndProxies, 1, 0, JpdRestCallFailureHandler.builder().alwaysRetry(false).jpdBaseUrl(jpdBaseUrl).jpdTokenRepository(jpdTokenRepository).build());
    }

    public LegacyArtifactoryClient artifactory() {
        return new LegacyArtifactoryClient(remoteRestExecutor, jpdUrlResolverFactory, jpdBaseUrl, jfmcServiceIdSupplier, timeouts.getAsyncTimeoutMillis());
    }

    public LegacyAccessClient access() {
        return new LegacyAccessClient(remoteRestExecutor, jpdUrlResolverFactory, jpdBaseUrl, timeouts.getAsyncTimeoutMillis());
    }

    public void updateProxy(Proxy proxy) {
        ProxyUpdater.update(proxyProvider, proxy);
    }

    @Override
    public TokenClient token() {
        return new TokenClient(remoteRestExecutor, jpdUrlResolverFactory, jpdBaseUrl, jfmcServiceIdSupplier, timeouts.getAsyncTimeoutMillis());
    }

    @Override
    public TrustedKeyClient trustedKey() {
        return new TrustedKeyClient(jpdBaseUrl, jpdUrlResolverFactory, remoteRestExecutor);
    }

    @Override
    public EdgeStatusClient edgeStatus() {
        // Legacy JPDs have no edge status client, so this accessor always throws.
        throw new IllegalStateException("Irrelevant for legacy clients");
    }

    @Override
    public ReplicationClient replications() {
        return new ReplicationClient(jpdBaseUrl, jpdUrlResolverFactory, remoteRestExecutor);
    }

    @Override
    public StorageClient storage() {
        return new StorageClient(jpdBaseUrl, jpdUrlResolverFactory, remoteRestExecutor);
    }

    @Override
    public TopologyClient topology() {
        // Topology is assembled from fresh legacy Artifactory and Access clients rather than from
        // a single endpoint.
        return new LegacyTopologyClient(jpdBaseUrl, jpdUrlResolverFactory, artifactory(), access());
    }

    @Override
    public LicenseClient license() {
        return new LicenseClient(jpdBaseUrl, jpdUrlResolverFactory, remoteRestExecutor, timeouts.getAsyncTimeoutMillis());
    }

    public void initTokens(String username, String password) {
        // The ACCESS token is saved before the token client is used, so later calls without their
        // own authentication can have a token resolved from the repository.
        AuthorizationToken accessToken = this.artifactory().createAccessToken(username, password);
        this.jpdTokenRepository.replaceServiceToken(jpdBaseUrl, ServiceType.ACCESS, accessToken);
        // The Artifactory service id is fetched with the same credentials, and its formatted form
        // drives the scopes and audience of the new token.
        String artifactoryServiceId = this.artifactory().getServiceId(username, password).getFormattedString();
        String artifactoryToken = this.token().createToken(
                ArtifactoryTokenUtils.getScopes(artifactoryServiceId),
                ArtifactoryTokenUtils.getAudience(artifactoryServiceId),
                ArtifactoryTokenUtils.getExpiresIn());

        // The minted token string is wrapped and stored as the ARTIFACTORY token, replacing any
        // earlier one for this URL.
        this.jpdTokenRepository.replaceServiceToken(jpdBaseUrl, ServiceType.ARTIFACTORY, AuthorizationToken.of(artifactoryToken));
    }

    @Override
    public VersionClient version() {
        return new VersionClient(remoteRestExecutor, jpdUrlResolverFactory, jpdBaseUrl, timeouts.getAsyncTimeoutMillis());
    }
}
