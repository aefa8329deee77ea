/*
 * Tests the JDBC repository facades against an in-memory H2 database built from the project
 * schema. rows() both seeds tables with plain SQL and reads them back, so assertions check the
 * stored rows next to each facade's own answer. Tokens are keyed by base URL and service type.
 * Services are found through the mc_jpd row of a URL, and the home hash through the local.jpd_id
 * cluster property.
 */
package org.jalrenor.mc.jdbc.repositories;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.h2.jdbcx.JdbcDataSource;
import org.jalrenor.mc.clients.JpdBaseUrl;
import org.jalrenor.mc.clients.rest.AuthorizationToken;
import org.jalrenor.mc.clients.rest.Proxy;
import org.jalrenor.primitives.JpdHash;
import org.jalrenor.primitives.ServiceId;
import org.jalrenor.primitives.ServiceType;
import org.junit.jupiter.api.Test;

class RepositoriesTest {

    private final JdbcDataSource dataSource = new JdbcDataSource();
    private final JpdBaseUrl a = JpdBaseUrl.ofPlatform("http://a.example.com/");
    private final JpdBaseUrl b = JpdBaseUrl.ofPlatform("http://b.example.com/");
    /**
     * JUnit builds a new instance for each test method, so every test gets its own data source and
     * facades.
     */
    private final JpdTokenRepositoryFacade tokens = new JpdTokenRepositoryFacade(dataSource);

    RepositoriesTest() throws Exception {
        // A random name gives each instance its own database. DB_CLOSE_DELAY=-1 keeps that
        // database alive after its last connection closes. This matters because rows() opens and
        // closes a connection on every call, and without it the schema would vanish once the
        // script ran.
        dataSource.setURL("jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1");
        rows("RUNSCRIPT FROM 'classpath:/jpd-clients-schema.sql'");
    }

    /**
     * Runs a statement; for a query, the first column of each row as text.
     */
    private List<String> rows(String sql, Object... parameters) throws SQLException {
        // Parameters bind by position starting at 1. execute returns true only when a result set
        // follows, so inserts and scripts return an empty list.
        try (Connection connection = dataSource.getConnection(); PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < parameters.length; i++) {
                statement.setObject(i + 1, parameters[i]);
            }
            List<String> rows = new ArrayList<>();
            if (statement.execute()) {
                try (ResultSet resultSet = statement.getResultSet()) {
                    while (resultSet.next()) {
                        rows.add(resultSet.getString(1));
                    }
                }
            }
            return rows;
        }
    }

    private Optional<String> token(JpdBaseUrl url, ServiceType type) {
        return tokens.findServiceTokenByUrl(url, type).map(AuthorizationToken::getValue);
    }

    @Test
    void replacingATokenKeepsOneRow() throws Exception {
        tokens.replaceServiceToken(a, ServiceType.ACCESS, AuthorizationToken.of("first"));
        tokens.replaceServiceToken(a, ServiceType.ACCESS, AuthorizationToken.of("second"));
        // A second replace for the same URL and type leaves a single row holding the newer value.
        assertEquals(List.of(a.getRawValue() + " ACCESS second"),
                rows("SELECT jpd_base_url || ' ' || service_type || ' ' || token_value FROM mc_jpd_token"));
        assertEquals(Optional.of("second"), token(a, ServiceType.ACCESS));
    }

    @Test
    void clearsTokensByTypeOrByUrl() throws Exception {
        tokens.replaceServiceToken(a, ServiceType.ACCESS, AuthorizationToken.of("a-access"));
        tokens.replaceServiceToken(a, ServiceType.ARTIFACTORY, AuthorizationToken.of("a-artifactory"));
        tokens.replaceServiceToken(a, ServiceType.TRACKER, AuthorizationToken.of("a-tracker"));
        tokens.replaceServiceToken(b, ServiceType.ARTIFACTORY, AuthorizationToken.of("b-artifactory"));

        // Only the listed types of URL a are removed: b's token of the same type stays, and an
        // empty list removes nothing.
        tokens.clearTokens(a, List.of(ServiceType.ARTIFACTORY, ServiceType.TRACKER));
        assertEquals(List.of("a-access", "b-artifactory"), rows("SELECT token_value FROM mc_jpd_token ORDER BY token_value"));
        tokens.clearTokens(a, List.of());
        assertEquals(Optional.of("a-access"), token(a, ServiceType.ACCESS));

        // Without types, every token of URL a is cleared.
        tokens.clearTokens(a);
        assertEquals(List.of("b-artifactory"), rows("SELECT token_value FROM mc_jpd_token"));
    }

    @Test
    void findsTheStoredProxyAndServices() throws Exception {
        ProxyRepositoryFacade proxies = new ProxyRepositoryFacade(dataSource);
        // With no mc_proxy row find is empty. After the insert it returns a proxy equal to one
        // built from the same host, port, username and password.
        assertEquals(Optional.empty(), proxies.find());
        rows("INSERT INTO mc_proxy (proxy_id, host, port, username, password) VALUES (1, 'proxy.example.com', 3128, 'u', 'p')");
        assertEquals(Optional.of(Proxy.builder().host("proxy.example.com").port(3128).username("u").password("p").build()), proxies.find());

        rows("INSERT INTO mc_jpd (jpd_id, jpd_url) VALUES (1, ?), (2, ?)", a.getRawValue(), b.getRawValue());
        rows("INSERT INTO mc_jpd_service (jpd_id, service_type, service_id, version) VALUES (1, 'ARTIFACTORY', 'jfrt@a', '7.1.0'),"
                + " (1, 'ACCESS', 'jfac@a', '7.1.1'), (2, 'ARTIFACTORY', 'jfrt@b', '7.2.0')");
        ServiceRepositoryFacade services = new ServiceRepositoryFacade(dataSource);
        // Lookups go from the URL to its mc_jpd id, then to the service row of that id and type. b
        // has no ACCESS row, so that lookup is empty.
        assertEquals(Optional.of("jfrt@b"), services.findServiceId(b, ServiceType.ARTIFACTORY));
        assertEquals(Optional.of("7.1.1"), services.findServiceVersion(a, ServiceType.ACCESS));
        assertEquals(Optional.empty(), services.findServiceId(b, ServiceType.ACCESS));
    }

    @Test
    void replacesTheHomeJpdHashOnlyWhenTheHomeJpdIsKnown() throws Exception {
        rows("INSERT INTO mc_jpd (jpd_id, jpd_url) VALUES (1, ?), (2, ?)", a.getRawValue(), b.getRawValue());
        LocalJpdRepositoryImpl localJpd = new LocalJpdRepositoryImpl(dataSource);
        localJpd.replaceHomeJpdHash(ServiceId.of("jfac@home"));
        // Without a local.jpd_id property no row changes. Arrays.asList is used because List.of
        // rejects null elements.
        assertEquals(Arrays.asList(null, null), rows("SELECT jpd_hash FROM mc_jpd ORDER BY jpd_id"));

        rows("INSERT INTO mc_cluster_property (prop_key, prop_value) VALUES ('local.jpd_id', '2')");
        localJpd.replaceHomeJpdHash(ServiceId.of("jfac@home"));
        // With local.jpd_id set to 2, only jpd 2 gets a hash, equal to JpdHash.ofUnhashed of the
        // given service ID.
        assertEquals(Arrays.asList(null, JpdHash.ofUnhashed("jfac@home").getValue()), rows("SELECT jpd_hash FROM mc_jpd ORDER BY jpd_id"));
    }
}
