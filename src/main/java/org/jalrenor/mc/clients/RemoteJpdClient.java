/*
 * Talks to a remote platform deployment (JPD) through REST executors and an access client that
 * share one caching proxy provider and one token repository. The constructor wraps the given
 * executor twice: general calls get per-call token providers, and topology calls get a refreshing
 * Access token provider. join registers with the remote Access service using a join key and
 * returns the token written to a temporary config store. updateProxy rebuilds the access client
 * when the proxy changes, because that client copies the proxy when it is built.
 */
package org.jalrenor.mc.clients;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.annotation.Nonnull;
import javax.sql.DataSource;

import lombok.EqualsAndHashCode;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.client.AccessAuthToken;
import org.jalrenor.access.client.AccessClient;
import org.jalrenor.access.client.AccessClientBootstrap;
import org.jalrenor.access.client.AccessClientBuilder;
import org.jalrenor.access.client.confstore.fsconfig.FileBasedAccessClientConfigStore;
import org.jalrenor.access.common.ServiceId;
import org.jalrenor.mc.clients.rest.AuthorizationToken;
import org.jalrenor.mc.clients.rest.AuthorizationTokenProvider;
import org.jalrenor.mc.clients.rest.AuthorizationTokenProviders;
import org.jalrenor.mc.clients.rest.ForbiddenException;
import org.jalrenor.mc.clients.rest.Proxy;
import org.jalrenor.mc.clients.rest.RestCall;
import org.jalrenor.mc.clients.rest.RestCallResponse;
import org.jalrenor.mc.clients.rest.RestCallbacks;
import org.jalrenor.mc.clients.rest.RestExecutor;
import org.jalrenor.mc.clients.rest.RestExecutors;
import org.jalrenor.mc.clients.rest.Timeouts;
import org.jalrenor.mc.clients.rest.UnreachableException;
import org.jalrenor.mc.clients.rest.UnrecoverableClientException;
import org.jalrenor.mc.clients.utils.ExceptionMapper;
import org.jalrenor.mc.clients.utils.LazyAuthorizationTokenProviders;
import org.jalrenor.mc.clients.utils.ProxyUpdater;
import org.jalrenor.mc.clients.utils.RefreshingAccessTokenProvider;
import org.jalrenor.mc.clients.utils.RepositoryProxySelector;
import org.jalrenor.mc.environment.EnvironmentProvider;
import org.jalrenor.mc.jdbc.repositories.ServiceRepositoryFacade;
import org.jalrenor.mc.opentracing.Scope;
import org.jalrenor.mc.opentracing.Tracer;
import org.jalrenor.primitives.NodeIdSupplier;
import org.jalrenor.primitives.ServiceIdSupplier;
import org.jalrenor.primitives.ServiceType;
import org.slf4j.MDC;

@Slf4j
public class RemoteJpdClient extends BaseJpdClient {
    /**
     * Shared by both REST executors and by every access client this instance builds, so a proxy
     * update reaches all of them through this one object.
     */
    private final CachingProxyProvider proxyProvider;
    private final AuthorizationTokenProviders authorizationTokenProviders;
    private final RestExecutor remoteRestExecutor;
    private final Tracer tracer;

    /**
     * Replaced by updateProxy, so callers should fetch it through getAccessClientCallExecutor on
     * each use rather than keep a copy.
     */
    private AccessClientCallExecutor accessClientCallExecutor;
    private RestExecutor topologyRestExecutor;

    RemoteJpdClient(DataSource dataSource,
                    NodeIdSupplier nodeIdSupplier,
                    JpdUrlResolverFactory jpdUrlResolverFactory,
                    JpdBaseUrl jpdBaseUrl,
                    Timeouts timeouts,
                    ServiceIdSupplier jfmcServiceIdSupplier,
                    RestExecutor restExecutor,
                    Tracer tracer,
                    Clock clock,
                    Duration refreshTokenThreshold) {
        super(dataSource, nodeIdSupplier, jpdUrlResolverFactory, jpdBaseUrl, timeouts, jfmcServiceIdSupplier);
        this.tracer = tracer;
        // This must be set before initializeAccessClientExecutor runs, because createAccessClient
        // reads the proxy from it; tracer must be set first for the same reason.
        this.proxyProvider = new CachingProxyProvider(new RepositoryProxySelector(dataSource).getProxyProvider());
        initializeAccessClientExecutor();
        // The token lookup goes through this::token, so tokens are resolved per call against the
        // repository and not fixed at construction.
        this.authorizationTokenProviders = new LazyAuthorizationTokenProviders(jpdBaseUrl,
                jfmcServiceIdSupplier,
                new ServiceRepositoryFacade(dataSource),
                jpdTokenRepository,
                this::token,
                clock,
                refreshTokenThreshold);

        // Both executors wrap the same base executor; they differ only in how each call gets its
        // authorization token.
        remoteRestExecutor = retryingExecutorWithAuthAndProxies(restExecutor, authorizationTokenProviders);
        // topology calls always authenticate with a refreshing Access token
        topologyRestExecutor = retryingExecutorWithAuthAndProxies(
                restExecutor, restCall -> new RefreshingAccessTokenProvider(jpdBaseUrl,
                        jpdTokenRepository,
                        this::token,
                        clock,
                        refreshTokenThreshold));
    }

    private void initializeAccessClientExecutor() {
        // The auth object reads the repository on every request, so a token stored later by
        // replaceAccessToken is used without rebuilding the client.
        accessClientCallExecutor = new AccessClientCallExecutor(
                createAccessClient().useAuth(new TokenRepositoryAccessAuth(jpdBaseUrl)),
                tracer);
    }

    /**
     * Adds a default token provider and proxy to each call, then puts a retrying layer, with the
     * arguments 1 and 0 and a failure handler that has alwaysRetry off, around the result.
     */
    private RestExecutor retryingExecutorWithAuthAndProxies(RestExecutor restExecutor,
                                                            AuthorizationTokenProviders authorizationTokenProviders) {
        RestExecutor adapting = RestExecutors.adapting(restExecutor, restCall -> {
            RestCall.RestCallBuilder<?> builder = restCall.toBuilder();
            // Calls that already carry authentication keep it; only bare calls get a provider from
            // authorizationTokenProviders.
            if (!restCall.hasAuthentication()) {
                builder.authorizationTokenProvider(
                        () -> authorizationTokenProviders.getAuthorizationTokenProvider(restCall).getToken());
            }
            // A proxy provider set on the call itself wins over the shared one.
            if (restCall.getProxyProvider() == null) {
                builder.proxyProvider(proxyProvider);
            }
            return builder.build();
        });
        return RestExecutors.retrying(adapting, 1, 0,
                new JpdRestCallFailureHandler.JpdRestCallFailureHandlerBuilder()
                        .alwaysRetry(false)
                        .jpdBaseUrl(jpdBaseUrl)
                        .jpdTokenRepository(jpdTokenRepository)
                        .build());
    }

    @Override
    AccessClientCallExecutor getAccessClientCallExecutor() {
        return accessClientCallExecutor;
    }

    @Override
    RestExecutor getRestExecutor() {
        return remoteRestExecutor;
    }

    @Override
    RestExecutor getTopologyRestExecutor() {
        return topologyRestExecutor;
    }

    /**
     * Joins the remote deployment with a one-time join key and returns the token value read from
     * the new config store; every failure goes to throwClientJoinException.
     */
    public String join(String joinKey) throws ForbiddenException, UnreachableException, BadTokenJpdException {
        log.info("Trying to join {}", jpdBaseUrl.getRawValue());
        try {
            // The access client is built with no auth, since the join key is the credential here;
            // the span and the trace id entry in the logging context are closed with it.
            try (
                    AccessClient remoteAccessClient = createAccessClient().useAuth(null);
                    Scope ignored = tracer.startSpanIfNeeded("joinRemote");
                    MDC.MDCCloseable ignoredTraceIdEntry = MDC.putCloseable("uber-trace-id", tracer.getUberTraceIdOfActiveSpan());
            ) {
                String myNodeId = nodeIdSupplier.get().getImpl();
                // A fresh random directory per join keeps concurrent joins from sharing a config
                // store.
                Path accessClientDirPath = EnvironmentProvider.getInstance().getJfmcFileSystem()
                        .getLayout()
                        .var()
                        .work()
                        .temp("access-client-config-store/" + UUID.randomUUID());
                Files.createDirectories(accessClientDirPath);
                ServiceId jfmcServiceId = ServiceId.fromFormattedName(jfmcServiceIdSupplier.get().getFormattedString());

                FileBasedAccessClientConfigStore configStore = new FileBasedAccessClientConfigStore(accessClientDirPath.toFile(),
                        () -> jfmcServiceId,
                        myNodeId);
                AccessClientBootstrap accessClientBootstrap = new AccessClientBootstrap(remoteAccessClient,
                        () -> configStore,
                        () -> joinKey);
                // Rejoin is turned off so a later failure with this bootstrap does not join again
                // with the same key.
                accessClientBootstrap.setRejoinEnabled(false);
                // The token is read from keys/<formatted service id>.token under the temporary
                // directory, so the name used here must match the service id given to the config
                // store.
                String accessTokenValue = Files.readString(accessClientDirPath.resolve("keys").resolve(jfmcServiceId.getFormattedName() + ".token"));
                log.info("Successfully joined {}", jpdBaseUrl.getRawValue());
                return accessTokenValue;
            }
        } catch (Exception e) {
            throwClientJoinException(e);
            // Makes every path of the catch end in a throw or return, as the compiler requires.
            throw new IllegalStateException("Unreachable statement");
        }
    }

    /**
     * Exchanges a pairing token, wrapped as an authorization token, for an Access token through
     * the token client.
     */
    public String pairWithAccess(String pairingToken) {
        return token().exchangeMcAccessToken(() -> Optional.of(AuthorizationToken.of(pairingToken)));
    }

    /**
     * Stores the value as this deployment's Access token; TokenRepositoryAccessAuth and the
     * refreshing provider read it from there on later calls.
     */
    public void replaceAccessToken(String accessTokenValue) {
        AuthorizationToken accessToken = AuthorizationToken.builder().value(accessTokenValue).build();
        jpdTokenRepository.replaceServiceToken(jpdBaseUrl, ServiceType.ACCESS, accessToken);
    }

    /**
     * Access auth that reads the current Access token of the JPD from the token repository.
     */
    @EqualsAndHashCode(callSuper = true)
    private class TokenRepositoryAccessAuth extends AccessAuthToken {
        private final JpdBaseUrl jpdBaseUrl;

        TokenRepositoryAccessAuth(JpdBaseUrl jpdBaseUrl) {
            // The super value is only returned by getTokenValue when the repository holds no
            // Access token for this URL.
            super("No token found for " + jpdBaseUrl.getRawValue()); // fallback value when the repository has no token
            this.jpdBaseUrl = jpdBaseUrl;
        }

        @Nonnull
        @Override
        public String getTokenValue() {
            return jpdTokenRepository
                    .findServiceTokenByUrl(jpdBaseUrl, ServiceType.ACCESS)
                    .map(AuthorizationToken::getValue)
                    .orElse(super.getTokenValue());
        }
    }

    /**
     * Only the access client is rebuilt, because it copies the proxy when built; the REST
     * executors read proxyProvider on each call.
     */
    void updateProxy(Proxy proxy) {
        if (ProxyUpdater.update(proxyProvider, proxy)) {
            initializeAccessClientExecutor();
        }
    }

    private AccessClient createAccessClient() {
        // The service id, Access URL, gRPC target and timeouts are all read at build time, so
        // changes to them need a new client.
        AccessClientBuilder accessClientBuilder = AccessClientBuilder.newBuilder()
                .connectionTimeout(timeouts.getConnectionTimeout())
                .socketTimeout(timeouts.getSocketTimeout())
                .serviceId(ServiceId.fromFormattedName(jfmcServiceIdSupplier.get().getFormattedString()))
                .traceIdExtractor(tracer::getUberTraceIdOfActiveSpanOrMDC)
                .serverUrl(jpdUrlResolverFactory.create(jpdBaseUrl, ServiceType.ACCESS).getURL().toString())
                .grpcUrl(jpdUrlResolverFactory.toGrpcTarget(jpdBaseUrl));
        proxyProvider.getProxy().ifPresent(proxy ->
                accessClientBuilder.proxyConfig(ProxyConfigMapper.PROXY_CONFIG_MAPPER.map(proxy)));
        return accessClientBuilder.create();
    }

    /**
     * Pings the remote Access service with no authentication and returns the service id from the
     * response header, waiting at most the async timeout.
     */
    public org.jalrenor.primitives.ServiceId getAccessServiceIdUnauthenticated() {
        try {
            return getRestExecutor().execute(
                    RestCall.builder()
                            .httpMethod(RestCall.Method.GET)
                            .restUrlResolver(jpdUrlResolverFactory.create(jpdBaseUrl, ServiceType.ACCESS, "/api/v1/system/ping"))
                            .authorizationTokenProvider(AuthorizationTokenProvider.NO_AUTH)
                            .deserializer(this::deserializeAccessPingToServiceId)
                            .callback(RestCallbacks.noop())
                            .build()
            ).get(timeouts.getAsyncTimeoutMillis(), TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before failing so callers further up can still see the
            // interrupt.
            Thread.currentThread().interrupt();
            throw new IllegalStateException();
        } catch (ExecutionException e) {
            // Unwraps the failure of the async call into this client's exception types.
            throw ExceptionMapper.mapException(e);
        } catch (TimeoutException e) {
            throw new UnrecoverableClientException(e);
        }
    }

    /**
     * Reads the Access service ID from the "X-JFrog-Service-Id" header of the ping response.
     */
    private org.jalrenor.primitives.ServiceId deserializeAccessPingToServiceId(RestCallResponse response) {
        // A missing header ends the call with an unrecoverable error instead of returning a null
        // id.
        String remoteServiceId = response.getHeader("X-JFrog-Service-Id");
        if (remoteServiceId == null) {
            log.warn("Cannot get Access Service ID from HTTP headers");
            throw new UnrecoverableClientException("Cannot get Access Service ID from HTTP headers");
        }
        return org.jalrenor.primitives.ServiceId.of(remoteServiceId);
    }
}
