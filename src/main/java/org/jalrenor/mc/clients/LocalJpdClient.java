/*
 * Keeps the connection to the local JPD: join builds an access client, registers this service's
 * HTTP routes with the router and stores an access admin token and the access service ID in the
 * database. After that, a background thread watches for a changed token and applies the new client
 * again. The constructor builds three REST executors that add authorization to each call that
 * lacks it. Two of them make a single attempt and one retries by the HA settings. The
 * access-backed parts (call executor, permissions cache, gRPC project client) stay null until join
 * succeeds, so the methods that use them need a prior join.
 */
package org.jalrenor.mc.clients;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.client.AccessAuthToken;
import org.jalrenor.access.client.AccessClient;
import org.jalrenor.access.client.AccessClientBootstrap;
import org.jalrenor.access.client.confstore.fsconfig.FileBasedAccessClientConfigStore;
import org.jalrenor.access.client.permission.PermissionsCache;
import org.jalrenor.access.client.permission.PermissionsCacheImpl;
import org.jalrenor.access.client.project.GrpcProjectClient;
import org.jalrenor.access.client.token.TokenRequest;
import org.jalrenor.access.client.token.TokenResponse;
import org.jalrenor.access.common.ServerInfo;
import org.jalrenor.access.common.ServiceId;
import org.jalrenor.access.router.registration.Endpoint;
import org.jalrenor.access.router.registration.EndpointProtocol;
import org.jalrenor.access.router.registration.LocalEndpoint;
import org.jalrenor.access.router.registration.RoutePath;
import org.jalrenor.access.router.registration.RouterRegistrationData;
import org.jalrenor.mc.clients.auth.AuthClient;
import org.jalrenor.mc.clients.edgestatus.EdgeStatusClient;
import org.jalrenor.mc.clients.internal.InternalClient;
import org.jalrenor.mc.clients.key.TrustedKeyClient;
import org.jalrenor.mc.clients.projects.SharedProjectClient;
import org.jalrenor.mc.clients.rest.AuthorizationToken;
import org.jalrenor.mc.clients.rest.AuthorizationTokenProviders;
import org.jalrenor.mc.clients.rest.ForbiddenException;
import org.jalrenor.mc.clients.rest.RestCall;
import org.jalrenor.mc.clients.rest.RestExecutor;
import org.jalrenor.mc.clients.rest.RestExecutors;
import org.jalrenor.mc.clients.rest.Timeouts;
import org.jalrenor.mc.clients.rest.UnreachableException;
import org.jalrenor.mc.clients.utils.LazyAuthorizationTokenProviders;
import org.jalrenor.mc.clients.utils.RefreshingLocalAccessTokenProvider;
import org.jalrenor.mc.clients.utils.TokenUtils;
import org.jalrenor.mc.environment.BuildInfos;
import org.jalrenor.mc.environment.EnvironmentProvider;
import org.jalrenor.mc.jdbc.repositories.LocalJpdRepositoryImpl;
import org.jalrenor.mc.jdbc.repositories.ServiceRepositoryFacade;
import org.jalrenor.mc.opentracing.Scope;
import org.jalrenor.mc.opentracing.Tracer;
import org.jalrenor.primitives.NodeId;
import org.jalrenor.primitives.NodeIdSupplier;
import org.jalrenor.primitives.ServiceIdSupplier;
import org.jalrenor.primitives.ServiceType;
import org.slf4j.MDC;

@Slf4j
public class LocalJpdClient extends BaseJpdClient {

    /**
     * Token providers used to inject authorization tokens to the requests executed with the local REST executors.
     */
    private final AuthorizationTokenProviders authorizationTokenProviders;
    /**
     * Single-attempt executor with authorization added; returned by getRestExecutor and used by
     * trustedKey and edgeStatus.
     */
    private final RestExecutor localRestExecutor;
    /**
     * Same authorization as localRestExecutor, but it always retries, up to the HA attempt count;
     * only internal() uses it.
     */
    private final RestExecutor localRestExecutorWithRetries;
    private final Tracer tracer;
    private final LocalJpdRepository localJpdRepository;
    private final RestExecutor topologyRestExecutor;

    /**
     * Null until join; replaced together with accessClientCallExecutor and grpcProjectClient
     * whenever setAccessClientAfterJoin runs.
     */
    private PermissionsCache permissionsCache;

    /**
     * Kept after join so that the bootstrap supplier and unregister send the same registration.
     */
    private RouterRegistrationData routerRegistrationData;
    /**
     * Null means no join has completed; unregister uses this to skip.
     */
    private AccessClientCallExecutor accessClientCallExecutor = null;
    /**
     * Set by join and interrupted by close; its loop ends when it catches the
     * InterruptedException.
     */
    private Thread rejoinWatcher;
    private GrpcProjectClient grpcProjectClient = null;

    /**
     * System config key read during join; if it is absent, the default below applies.
     */
    public static final String GRPC_MAX_INBOUND_MSG_SIZE_KEY = "mc.accessClient.maxInboundMessageSize";
    /**
     * 20 * 1024 * 1024 = 20,971,520 bytes.
     */
    private static final int DEFAULT_GRPC_MAX_INBOUND_MSG_SIZE_BYTES = 20 * 1024 * 1024;

    LocalJpdClient(DataSource dataSource, NodeIdSupplier nodeIdSupplier, JpdUrlResolverFactory jpdUrlResolverFactory, Timeouts timeouts,
            HaConfig haConfig, ServiceIdSupplier jfmcServiceIdSupplier, RestExecutor restExecutor, Tracer tracer,
            Clock clock, Duration refreshTokenThreshold) {
        // Uses the local JPD base URL, so every executor and token lookup in this client targets
        // the local JPD.
        this(dataSource, nodeIdSupplier, jpdUrlResolverFactory, JpdBaseUrl.local(), timeouts, haConfig, jfmcServiceIdSupplier, restExecutor,
                tracer, clock, refreshTokenThreshold);
    }

    private LocalJpdClient(DataSource dataSource, NodeIdSupplier nodeIdSupplier, JpdUrlResolverFactory jpdUrlResolverFactory,
            JpdBaseUrl jpdBaseUrl, Timeouts timeouts, HaConfig haConfig, ServiceIdSupplier jfmcServiceIdSupplier,
            RestExecutor restExecutor, Tracer tracer, Clock clock, Duration refreshTokenThreshold) {
        super(dataSource, nodeIdSupplier, jpdUrlResolverFactory, jpdBaseUrl, timeouts, jfmcServiceIdSupplier);
        this.tracer = tracer;
        // Tokens are resolved lazily, per call, from the service repository, the token repository
        // and this::token, with refresh governed by clock and refreshTokenThreshold.
        authorizationTokenProviders = new LazyAuthorizationTokenProviders(jpdBaseUrl, jfmcServiceIdSupplier,
            new ServiceRepositoryFacade(dataSource), jpdTokenRepository, this::token, clock, refreshTokenThreshold);
        // One attempt with no wait and no forced retry, so a failure goes to the caller after the
        // failure handler sees it.
        this.localRestExecutor = retryingExecutorWithAuth(restExecutor, authorizationTokenProviders, false, 1, 0);
        // Each call gets a fresh RefreshingLocalAccessTokenProvider, which needs accessServiceId
        // and the call executor, so topology calls depend on a completed join.
        this.topologyRestExecutor = retryingExecutorWithAuth(
            restExecutor,
            restCall -> new RefreshingLocalAccessTokenProvider(jpdBaseUrl, jpdTokenRepository, clock, refreshTokenThreshold,
                jfmcServiceIdSupplier, this::accessServiceId, this::getAccessClientCallExecutor),
            false, 1, 0
        );

        // Attempt count and wait come from haConfig, and alwaysRetry is true.
        this.localRestExecutorWithRetries = retryingExecutorWithAuth(
            restExecutor, authorizationTokenProviders, true,
            haConfig.getMaxAttempts(), haConfig.getWaitSecsBetweenAttempts()
        );
        this.localJpdRepository = new LocalJpdRepositoryImpl(dataSource);
    }

    /**
     * Wraps the specified non-authenticating {@code RestExecutor} with an authenticating one and wraps the result with
     * a retrying one that uses this client's {@code JpdTokenRepository}.
     *
     * @param restExecutor the REST executor to build the authenticating and retrying executor on
     * @param authorizationTokenProviders providers used to inject authorization tokens
     * @param alwaysRetry  true if this always retry on errors, false otherwise
     * @return                an authenticating, retrying wrapper around the specified executor
     */
    private RestExecutor retryingExecutorWithAuth(
        RestExecutor restExecutor,
        AuthorizationTokenProviders authorizationTokenProviders,
        boolean alwaysRetry,
        int maxAttempts,
        int waitSecsBetweenAttempts
    ) {
        // Calls that already carry authentication pass through unchanged. For the others, the
        // provider is looked up and asked for its token only when the call runs, so a token
        // refreshed after this point is still used.
        RestExecutor adapting = RestExecutors.adapting(restExecutor, (restCall) -> {
            RestCall.RestCallBuilder<?> builder = restCall.toBuilder();
            if (!restCall.hasAuthentication()) {
                builder.authorizationTokenProvider(
                    () -> authorizationTokenProviders.getAuthorizationTokenProvider(restCall).getToken()
                );
            }
            return builder.build();
        });
        // The failure handler gets the base URL and token repository, so failures can be judged
        // against the local JPD's stored tokens.
        return RestExecutors.retrying(adapting, maxAttempts, waitSecsBetweenAttempts,
                new JpdRestCallFailureHandler.JpdRestCallFailureHandlerBuilder()
                        .alwaysRetry(alwaysRetry)
                        .jpdBaseUrl(jpdBaseUrl)
                        .jpdTokenRepository(jpdTokenRepository)
                        .build()
        );
    }

    @Override
    public AccessClientCallExecutor getAccessClientCallExecutor() {
        return accessClientCallExecutor;
    }

    @Override
    RestExecutor getRestExecutor() {
        return localRestExecutor;
    }

    @Override
    RestExecutor getTopologyRestExecutor() {
        return topologyRestExecutor;
    }

    public String getResolvedJoinUrl() {
        // A new resolver is made on each call, so the URL reflects the factory's current
        // resolution for the ACCESS service.
        return jpdUrlResolverFactory.create(jpdBaseUrl, ServiceType.ACCESS).getURL().toString();
    }

    public void join(String joinKey, int jfmcServerPort, BuildInfos buildInfos, int maxRetry)
            throws ForbiddenException, UnreachableException, BadTokenJpdException {
        // Both the span and the MDC trace entry close when the try block ends, on success or
        // failure.
        try (Scope ignored = tracer.startSpanIfNeeded("joinLocal");
             MDC.MDCCloseable ignoredTraceIdEntry = MDC.putCloseable("uber-trace-id", tracer.getUberTraceIdOfActiveSpan())) {
            // Converts the MC service ID into the access library's ServiceId through its formatted
            // name.
            ServiceId jfmcServiceId = ServiceId.fromFormattedName(jfmcServiceIdSupplier.get().getFormattedString());
            NodeId nodeId = nodeIdSupplier.get();
            // Each join gets its own directory under a random UUID, so a repeated join never
            // reuses an earlier config store.
            Path accessClientDirPath = EnvironmentProvider.getInstance().getJfmcFileSystem().getLayout().var().work().temp(
                "access-client-config-store/" + UUID.randomUUID()
            );

            // Any IOException here goes to the catch block below, like every other failure in
            // join.
            Files.createDirectories(accessClientDirPath);

            FileBasedAccessClientConfigStore configStore = new FileBasedAccessClientConfigStore(
                    accessClientDirPath.toFile(),
                    () -> jfmcServiceId,
                    nodeId.getImpl()
            );

            String localJpdGrpcTarget = jpdUrlResolverFactory.toGrpcTarget(jpdBaseUrl);
             // The value is logged so the size in effect can be seen in the log.
             int grpcMaxInboundMessageSize  = EnvironmentProvider.getInstance()
                     .getSysConfig().getInt(
                             GRPC_MAX_INBOUND_MSG_SIZE_KEY,
                             DEFAULT_GRPC_MAX_INBOUND_MSG_SIZE_BYTES
                     );
             log.info("grpcMaxInboundMessageSize: {}", grpcMaxInboundMessageSize);
            // This client has no credentials yet. The bootstrap below performs the join with it,
            // and maxRetry sets the startup ping retries.
            AccessClient unauthenticatedAccessClient = configStore
                .newClientBuilder()
                .connectionTimeout(timeouts.getConnectionTimeout())
                .socketTimeout(timeouts.getSocketTimeout())
                .serviceId(jfmcServiceId)
                .startupPingRetries(maxRetry)
                .traceIdExtractor(tracer::getUberTraceIdOfActiveSpanOrMDC)
                .serverUrl(getResolvedJoinUrl())
                .serverInfo(ServerInfo.builder()
                    .server(buildInfos.getName())
                    .serverVersion(buildInfos.getVersion())
                    .serverRevision(buildInfos.getRevision())
                    .build()
                )
                .grpcUrl(localJpdGrpcTarget)
                .grpcMaxInboundMessageSize(grpcMaxInboundMessageSize)
                .create();

            // Asks the router to forward /mc/anything to the same path on jfmcServerPort over
            // HTTP/1, and gives the readiness endpoint on that port.
            routerRegistrationData = new RouterRegistrationData(
                jfmcServiceId,
                nodeId.getImpl(),
                List.of(
                    new LocalEndpoint(
                        jfmcServerPort,
                        EndpointProtocol.HTTP1,
                        List.of(new RoutePath("/mc/(.*)", "/mc/$1"))
                    )
                ),
                new Endpoint(jfmcServerPort, "/mc/api/v1/system/readiness")
            );

            // The join key and registration are passed as suppliers, so the registration supplier
            // reads the field at the moment the bootstrap asks for it.
            AccessClientBootstrap accessClientBootstrap = new AccessClientBootstrap(
                unauthenticatedAccessClient,
                () -> configStore,
                () -> joinKey,
                () -> routerRegistrationData
            );
            AccessClient accessClientAfterJoin = accessClientBootstrap.getAccessClient();
            // Set first, so the call executor, permissions cache and gRPC client exist before the
            // token is stored.
            setAccessClientAfterJoin(accessClientAfterJoin);
            storeAccessAdminTokenAndServiceIdInDatabase(accessClientAfterJoin);
            // The rejoinWatcher thread periodically checks the access client obtained from the bootstrap
            // and, whenever the token changes, takes that client and stores the admin token and
            // service ID again.
            rejoinWatcher = new Thread(() -> watchForAccessClientRejoin(accessClientBootstrap::getAccessClient), "access-rejoin-watch");
            rejoinWatcher.start();
        } catch (Exception e) {
            // Every failure in the block, including IOException, is handed to
            // throwClientJoinException, and the watcher thread is not started.
            throwClientJoinException(e);
        }
    }

    @Override
    void close() {
        // Interrupting makes the watcher's sleep throw InterruptedException, which ends its loop.
        if(rejoinWatcher != null && rejoinWatcher.isAlive()) {
            rejoinWatcher.interrupt();
        }
        super.close();
    }

    /**
     * Polls every 10 seconds and, whenever the client's token value changes, takes that client for
     * the call executor, permissions cache and gRPC project client and stores a fresh admin token
     * and service ID. It stops on interrupt. Any other exception ends it for good, and after
     * that no more token changes are picked up.
     */
    private void watchForAccessClientRejoin(Supplier<AccessClient> accessClientSupplier) {
        log.info("Access Client rejoin watcher thread started");
        // The first authenticated poll with a non-empty token counts as a change, so the client is
        // applied and stored once more even though join already did so.
        String token = "";
        try {
            while(true) {
                Thread.sleep(10_000L); // Sleep for 10 seconds
                AccessClient accessClient = accessClientSupplier.get();
                // Polls before the client has authentication are skipped, and the remembered token
                // stays as it was.
                if(accessClient.hasAuth()) {
                    String newToken = getAccessClientToken(accessClient);
                    if(!token.equals(newToken)) {
                        log.info("Access client admin token from local JPD changed");
                        token = newToken;
                        // Replaces the executor, cache and gRPC client that other threads read
                        // through the getters.
                        setAccessClientAfterJoin(accessClient);
                        storeAccessAdminTokenAndServiceIdInDatabase(accessClient);
                    }
                }
            }
        } catch (InterruptedException e) {
            log.debug("Interrupted", e);
            log.info("Access Client rejoin watcher thread stopped");
            // Restores the interrupt flag, which catching the exception had cleared.
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            log.error("Access Client rejoin watcher thread died", e);
        }
    }

    private void storeAccessAdminTokenAndServiceIdInDatabase(AccessClient accessClient) throws IOException {
        log.debug("Updating Access admin token of local JPD");
        // The access service ID is queried from the access client each time, so a changed ID is
        // picked up.
        ServiceId newAccessServiceId = accessClient.system().getAccessServiceId();
        String subject = jfmcServiceIdSupplier.get().getFormattedString();
        // The token's subject is this service's formatted ID, requested for the access service
        // just queried.
        TokenRequest tokenRequest = TokenUtils.buildRequest(subject, newAccessServiceId);
        TokenResponse tokenResponse = accessClient.token().create(tokenRequest);
        log.info("MC-ACCESS token changed/updated for local JPD");
        // Replaces the ACCESS token stored for the local base URL, which the failure handler and
        // token providers use.
        jpdTokenRepository.replaceServiceToken(jpdBaseUrl, ServiceType.ACCESS,
                AuthorizationToken.of(tokenResponse.getTokenValue()));

        log.debug("Updating JPD hash of local JPD (in case it changed)");
        // The home JPD hash is keyed by the access service ID, converted into the primitives
        // ServiceId through its formatted name.
        localJpdRepository.replaceHomeJpdHash(
            org.jalrenor.primitives.ServiceId.of(newAccessServiceId.getFormattedName())
        );
    }

    private String getAccessClientToken(AccessClient accessClient) {
        // Takes the token value from the client's auth through its accept method.
        return accessClient.getAuth().accept(AccessAuthToken::getTokenValue);
    }

    public void unregister() {
        if (accessClientCallExecutor != null) { // when a join didn't fail.
            // Sends the registration data stored at join, so the router removes exactly the routes
            // that were registered.
            accessClientCallExecutor.execute((accessClient) -> {
                accessClient.router().unregisterService(routerRegistrationData);
                return null;
            });
            log.info("Successfully unregistered JFMC from local router.");
        } else {
            log.info("Skipped unregistering of JFMC (join had failed).");
        }
    }

    private ServiceId accessServiceId() {
        // Needs a completed join; it is used by the topology executor's token provider.
        return accessClientCallExecutor.execute(accessClient -> accessClient.system().getAccessServiceId());
    }

    /**
     * Get gRPC project client
     *
     * @return GrpcProjectClient
     */
    public GrpcProjectClient getGrpcProjectClient() {
        return grpcProjectClient;
    }

    public PermissionsCache getPermissionsCache() {
        return permissionsCache;
    }

    /**
     * Called from join and from the watcher thread, so all three are rebuilt from one client
     * together.
     */
    private void setAccessClientAfterJoin(AccessClient accessClient) {
        accessClientCallExecutor = new AccessClientCallExecutor(accessClient, tracer);
        permissionsCache = new PermissionsCacheImpl(accessClient);
        grpcProjectClient = accessClient.cachedGrpcProject();
    }

    /**
     * Return an {@code AuthClient} instance. Each invocation creates a new instance.
     *
     * @return  an {@code AuthClient}, never null
     */
    public AuthClient auth() {
        // Captures the current call executor, so an instance created before a rejoin keeps using
        // the old access client.
        return new AuthClient(accessClientCallExecutor);
    }

    public SharedProjectClient sharedProject() {
        // Wraps the gRPC project client current at the call, which is null before join.
        return new SharedProjectClient(getGrpcProjectClient());
    }

    public InternalClient internal() {
        // Uses the retrying executor, unlike trustedKey and edgeStatus, which make one attempt.
        return new InternalClient(localRestExecutorWithRetries, jpdUrlResolverFactory);
    }

    @Override
    public TrustedKeyClient trustedKey() {
        return new TrustedKeyClient(jpdBaseUrl, jpdUrlResolverFactory, getRestExecutor());
    }

    @Override
    public EdgeStatusClient edgeStatus() {
        return new EdgeStatusClient(jpdBaseUrl, jpdUrlResolverFactory, getRestExecutor());
    }
}
