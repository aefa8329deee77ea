package org.jalrenor.mc.clients;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import com.fasterxml.jackson.databind.JsonNode;

import java.time.Clock;
import java.time.Duration;
import java.util.Base64;
import java.util.Optional;
import java.util.UUID;

import org.h2.jdbcx.JdbcDataSource;
import org.jalrenor.jpd.standin.JpdStandIn;
import org.jalrenor.mc.clients.rest.AsyncHttpRestExecutor;
import org.jalrenor.mc.clients.rest.AuthorizationToken;
import org.jalrenor.mc.clients.rest.Timeouts;
import org.jalrenor.mc.common.util.ObjectMappers;
import org.jalrenor.mc.environment.BuildInfos;
import org.jalrenor.mc.jdbc.repositories.JpdTokenRepositoryFacade;
import org.jalrenor.mc.opentracing.Tracer;
import org.jalrenor.primitives.NodeId;
import org.jalrenor.primitives.ServiceId;
import org.jalrenor.primitives.ServiceType;

/**
 * What the tests run against, joined as the program joins it: the JPD stand-in, an H2 database
 * made from the shipped schema, and JpdClients with the real HTTP executor. The stand-in plays
 * both the local JPD (its router URL) and a remote platform JPD (remoteUrl()).
 */
public final class JpdTestEnvironment implements AutoCloseable {

    public static final String MC_SERVICE_ID = "jfmc@tests";
    public static final Timeouts TIMEOUTS = new Timeouts(1_000, 5_000, 10_000);
    static final long HOME_JPD_ID = 1L;

    public final JpdStandIn jpd = JpdStandIn.start();
    public final JdbcDataSource dataSource = new JdbcDataSource();
    public final AsyncHttpRestExecutor executor = new AsyncHttpRestExecutor(TIMEOUTS, new ServiceErrorMessageDeserializer());
    public final JpdClients clients;
    private long nextJpdId = HOME_JPD_ID;

    public JpdTestEnvironment() {
        this(Clock.systemUTC());
    }

    public JpdTestEnvironment(Clock clock) {
        dataSource.setURL("jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1");
        sql("RUNSCRIPT FROM 'classpath:/jpd-clients-schema.sql'");
        clients = new JpdClients(dataSource, new JpdUrlResolverFactory(jpd.getBaseUrl()), TIMEOUTS, new HaConfig(2, 0),
                () -> new NodeId("mc-node-1"), () -> ServiceId.of(MC_SERVICE_ID), executor, executor, new Tracer(),
                clock, Duration.ofMinutes(10));
    }

    /**
     * Runs one statement with bound parameters.
     */
    public void sql(String sql, Object... parameters) {
        try (Connection connection = dataSource.getConnection(); PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < parameters.length; i++) {
                statement.setObject(i + 1, parameters[i]);
            }
            statement.execute();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Registers a JPD and the stand-in's services under it, as the management server's topology
     * sync does; returns its id.
     */
    public long registerJpd(JpdBaseUrl url) {
        long jpdId = nextJpdId++;
        sql("INSERT INTO mc_jpd (jpd_id, jpd_url) VALUES (?, ?)", jpdId, url.getRawValue());
        for (ServiceType type : ServiceType.values()) {
            if (type != ServiceType.UNKNOWN) {
                sql("INSERT INTO mc_jpd_service (jpd_id, service_type, service_id, version) VALUES (?, ?, ?, ?)",
                        jpdId, type.name(), jpd.serviceId(type), "7.77.7");
            }
        }
        return jpdId;
    }

    /**
     * Registers the home JPD and joins it with the stand-in's join key.
     */
    public LocalJpdClient joinLocal() throws Exception {
        long homeId = registerJpd(JpdBaseUrl.local());
        sql("INSERT INTO mc_cluster_property (prop_key, prop_value) VALUES (?, ?)", "local.jpd_id", String.valueOf(homeId));
        LocalJpdClient local = clients.getLocal();
        local.join(jpd.getJoinKey(), 8080, new BuildInfos("tests", "1.0.0", "1"), 1);
        return local;
    }

    public JpdBaseUrl remoteUrl() throws InvalidJpdBaseUrlException {
        return JpdBaseUrl.ofPlatform(jpd.getBaseUrl());
    }

    /**
     * A remote platform client holding the generic token of a pairing, as after pairing with the
     * JPD: it authorizes calls to every service.
     */
    public RemoteJpdClient pairedRemote() throws InvalidJpdBaseUrlException {
        RemoteJpdClient remote = clients.getRemote(remoteUrl());
        remote.replaceAccessToken(remote.pairWithAccess(jpd.createPairingToken("mission-control")));
        return remote;
    }

    public Optional<String> storedToken(JpdBaseUrl url, ServiceType serviceType) {
        return new JpdTokenRepositoryFacade(dataSource).findServiceTokenByUrl(url, serviceType).map(AuthorizationToken::getValue);
    }

    /**
     * How many requests the stand-in received on this path.
     */
    public long requests(String path) {
        return jpd.getRequests().stream().filter(request -> request.path().equals(path)).count();
    }

    /**
     * The payload of a JWT-shaped token (signature not checked).
     */
    public static JsonNode claims(String token) throws Exception {
        return ObjectMappers.objectMapper().readTree(Base64.getUrlDecoder().decode(token.split("\\.")[1]));
    }

    @Override
    public void close() throws Exception {
        clients.close();
        executor.close();
        jpd.close();
    }
}
