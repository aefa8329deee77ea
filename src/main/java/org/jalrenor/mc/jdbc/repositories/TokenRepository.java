package org.jalrenor.mc.jdbc.repositories;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * The tokens of mc_jpd_token, one per JPD base URL and service type.
 */
public class TokenRepository {

    private final JdbcOperations jdbcOperations;

    public TokenRepository(Connection connection) {
        this.jdbcOperations = new JdbcOperations(connection);
    }

    /**
     * @throws DuplicateKeyException when a token of this URL and service type exists
     */
    public void create(Token token) throws DuplicateKeyException, TransactionDeadlockException {
        jdbcOperations.insert(
                "INSERT INTO mc_jpd_token (jpd_base_url, service_type, token_value) VALUES (?, ?, ?)",
                SqlParameters.of(token.getJpdBaseUrl(), token.getServiceType(), token.getValue()));
    }

    /**
     * Replaces the value of the token of this URL and service type.
     *
     * @throws WriteOneRepositoryException when there is no such token
     */
    public void update(Token token) throws WriteOneRepositoryException, TransactionDeadlockException {
        jdbcOperations.updateOne(
                "UPDATE mc_jpd_token SET token_value = ? WHERE jpd_base_url = ? AND service_type = ?",
                SqlParameters.of(token.getValue(), token.getJpdBaseUrl(), token.getServiceType()));
    }

    public Optional<Token> findByJpdBaseUrlAndServiceType(String jpdBaseUrl, ServiceType serviceType)
            throws TransactionDeadlockException {
        return jdbcOperations.queryOne(
                "SELECT jpd_base_url, service_type, token_value FROM mc_jpd_token"
                        + " WHERE jpd_base_url = ? AND service_type = ?",
                SqlParameters.of(jpdBaseUrl, serviceType),
                TokenRepository::toToken);
    }

    /**
     * @return the number of tokens deleted
     */
    public int deleteByJpdBaseUrl(String jpdBaseUrl) throws TransactionDeadlockException {
        return jdbcOperations.update("DELETE FROM mc_jpd_token WHERE jpd_base_url = ?", SqlParameters.of(jpdBaseUrl));
    }

    /**
     * Deletes the tokens of the given service types only; none for an empty list.
     *
     * @return the number of tokens deleted
     */
    public int deleteByJpdBaseUrlAndServiceType(String jpdBaseUrl, List<ServiceType> serviceTypes)
            throws TransactionDeadlockException {
        if (serviceTypes.isEmpty()) {
            return 0;
        }
        List<Object> parameters = new ArrayList<>();
        parameters.add(jpdBaseUrl);
        parameters.addAll(serviceTypes);
        return jdbcOperations.update(
                "DELETE FROM mc_jpd_token WHERE jpd_base_url = ? AND service_type IN ("
                        + String.join(", ", Collections.nCopies(serviceTypes.size(), "?")) + ")",
                SqlParameters.of(parameters.toArray()));
    }

    private static Token toToken(ResultSet resultSet) throws SQLException {
        return Token.builder()
                .jpdBaseUrl(resultSet.getString("jpd_base_url"))
                .serviceType(ServiceType.valueOf(resultSet.getString("service_type")))
                .value(resultSet.getString("token_value"))
                .build();
    }
}
