/*
 * Runs a whole client session against a JpdStandIn in one process. An in-memory H2 database is
 * seeded with the home JPD, and JpdClients is built over it with a local and a remote executor.
 * Its local client then joins, reads topology, version and licences, and unregisters. The database
 * is filled before JpdClients is built from it, and storeServices runs after the topology call
 * because it writes the services that call returned. Every resource sits in try-with-resources, so
 * the clients close before the executors and JpdStandIn.
 */
package org.jalrenor.mc.example;

import static java.util.concurrent.TimeUnit.SECONDS;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Clock;
import java.time.Duration;
import java.util.List;

import javax.sql.DataSource;

import org.h2.jdbcx.JdbcDataSource;
import org.jalrenor.jpd.standin.JpdStandIn;
import org.jalrenor.mc.clients.HaConfig;
import org.jalrenor.mc.clients.JpdClients;
import org.jalrenor.mc.clients.JpdUrlResolverFactory;
import org.jalrenor.mc.clients.LocalJpdClient;
import org.jalrenor.mc.clients.ServiceErrorMessageDeserializer;
import org.jalrenor.mc.clients.license.License;
import org.jalrenor.mc.clients.rest.AsyncHttpRestExecutor;
import org.jalrenor.mc.clients.rest.RestCallbacks;
import org.jalrenor.mc.clients.rest.Timeouts;
import org.jalrenor.mc.clients.topology.Service;
import org.jalrenor.mc.clients.topology.Topology;
import org.jalrenor.mc.environment.BuildInfos;
import org.jalrenor.mc.opentracing.Tracer;
import org.jalrenor.primitives.NodeId;
import org.jalrenor.primitives.ServiceId;
import org.jalrenor.primitives.ServiceType;

/**
 * Joins the local JPD, played by the JPD stand-in, then prints its topology, version and licences.
 */
public final class JpdClientsExample {

    /**
     * Upper bound for each blocking get on a call's future; a call still running after 15 seconds
     * makes get throw TimeoutException, which ends main.
     */
    private static final int WAIT_SECONDS = 15;
    /**
     * One id ties together the mc_jpd row, the local.jpd_id property (stored as the text "1") and
     * every mc_jpd_service row.
     */
    private static final long HOME_JPD_ID = 1L;

    private JpdClientsExample() {
    }

    public static void main(String[] args) throws Exception {
        // One Timeouts instance configures both executors and the clients, so they share the same
        // limits.
        Timeouts timeouts = new Timeouts(2_000, 10_000, 15_000);
        // These resources close in reverse order (remoteExecutor, localExecutor, then JpdStandIn),
        // after the inner JpdClients has closed.
        try (JpdStandIn standIn = JpdStandIn.start();
             AsyncHttpRestExecutor localExecutor = new AsyncHttpRestExecutor(timeouts, new ServiceErrorMessageDeserializer());
             AsyncHttpRestExecutor remoteExecutor = new AsyncHttpRestExecutor(timeouts, new ServiceErrorMessageDeserializer())) {
            DataSource dataSource = createDatabase();
            try (JpdClients clients = new JpdClients(dataSource,
                    new JpdUrlResolverFactory(standIn.getBaseUrl()),
                    timeouts,
                    new HaConfig(3, 1),
                    () -> new NodeId("example-node"),
                    () -> ServiceId.of("jfmc@example"),
                    localExecutor,
                    remoteExecutor,
                    new Tracer(),
                    Clock.systemUTC(),
                    Duration.ofMinutes(10))) {
                LocalJpdClient local = clients.getLocal();
                local.join(standIn.getJoinKey(), 8089, new BuildInfos("jpd-clients-example", "1.0.0", "1"), 3);
                System.out.println("Joined the local JPD at " + local.getResolvedJoinUrl());

                // The noop callback ignores the outcome, so the result comes from the future; a
                // failed call makes get throw ExecutionException.
                Topology topology = local.topology().getTopology(RestCallbacks.noop()).get(WAIT_SECONDS, SECONDS);
                System.out.println("Topology:");
                topology.getServices().forEach(service ->
                        System.out.println("  " + service.getServiceId() + " " + service.getState()));
                // What the management server's topology sync does: tokens for a service are created
                // for the service id stored here.
                storeServices(dataSource, topology, standIn);

                System.out.println("Version: " + local.version().getVersion());

                List<License> licenses = local.license().getLicenses(RestCallbacks.noop()).get(WAIT_SECONDS, SECONDS);
                System.out.println("Licenses:");
                licenses.forEach(license -> System.out.println("  " + license));

                // Runs inside the inner try, so it happens before JpdClients closes; if any
                // earlier step throws, it is skipped.
                local.unregister();
            }
        }
    }

    /**
     * An in-memory database with the shipped schema, holding the home JPD (the local one).
     */
    private static DataSource createDatabase() throws SQLException {
        JdbcDataSource dataSource = new JdbcDataSource();
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive while no connection is open;
        // without it, the schema made on the first connection would be gone when the second
        // connection inserts rows.
        dataSource.setURL("jdbc:h2:mem:jpd-clients-example;DB_CLOSE_DELAY=-1");
        try (Connection connection = dataSource.getConnection(); Statement schema = connection.createStatement()) {
            // RUNSCRIPT executes the SQL resource from the classpath, creating the tables that the
            // inserts below and storeServices write.
            schema.execute("RUNSCRIPT FROM 'classpath:/jpd-clients-schema.sql'");
        }
        try (Connection connection = dataSource.getConnection();
             PreparedStatement jpd = connection.prepareStatement("INSERT INTO mc_jpd (jpd_id, jpd_url) VALUES (?, ?)");
             PreparedStatement property = connection.prepareStatement(
                     "INSERT INTO mc_cluster_property (prop_key, prop_value) VALUES (?, ?)")) {
            jpd.setLong(1, HOME_JPD_ID);
            jpd.setString(2, "http://jpd.local/");
            jpd.executeUpdate();
            property.setString(1, "local.jpd_id");
            property.setString(2, String.valueOf(HOME_JPD_ID));
            property.executeUpdate();
        }
        return dataSource;
    }

    /**
     * Stores the topology's services of the home JPD; the stand-in tells which type each id is.
     */
    private static void storeServices(DataSource dataSource, Topology topology, JpdStandIn standIn) throws SQLException {
        try (Connection connection = dataSource.getConnection();
             PreparedStatement insert = connection.prepareStatement(
                     "INSERT INTO mc_jpd_service (jpd_id, service_type, service_id, version) VALUES (?, ?, ?, ?)")) {
            // Each service is checked against every type but UNKNOWN. A service whose id equals
            // JpdStandIn's id for no type gets no row, and one whose id matched two types would
            // get two rows.
            for (Service service : topology.getServices()) {
                for (ServiceType type : ServiceType.values()) {
                    if (type != ServiceType.UNKNOWN && standIn.serviceId(type).equals(service.getServiceId())) {
                        insert.setLong(1, HOME_JPD_ID);
                        insert.setString(2, type.name());
                        insert.setString(3, service.getServiceId());
                        insert.setString(4, service.getVersion());
                        insert.executeUpdate();
                    }
                }
            }
        }
    }
}
