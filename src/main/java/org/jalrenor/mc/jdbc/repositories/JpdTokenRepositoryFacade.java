/*
 * Stores, looks up and deletes per-JPD service tokens through a TokenRepository built on a
 * connection from the DataSource. Public methods take the primitives ServiceType and convert it
 * with ServiceTypeMapper before reaching the repository layer. Writing a token is an upsert:
 * replaceToken loops over tryReplaceToken, which tries an insert, falls back to an update on a
 * duplicate key, and reports conflicts or deadlocks as false so the loop tries again. Lookups and
 * the per-type delete run through DatabaseJobRunner, while replaceToken and the all-types
 * clearTokens open and close their own connection.
 */
package org.jalrenor.mc.jdbc.repositories;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.mc.clients.JpdBaseUrl;
import org.jalrenor.mc.clients.JpdTokenRepository;
import org.jalrenor.mc.clients.rest.AuthorizationToken;
import org.mapstruct.factory.Mappers;

@Slf4j
@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class JpdTokenRepositoryFacade implements JpdTokenRepository {

    /**
     * Obtained once through Mappers.getMapper and shared by all instances; only
     * findTokenByUrlAndServiceType uses it.
     */
    private static final JpdTokenMapper JPD_TOKEN_MAPPER = Mappers.getMapper(JpdTokenMapper.class);

    private final DataSource dataSource;
    private final DatabaseJobRunner databaseJobRunner;
    /**
     * Builds a repository for a given connection; the package-private constructor accepts another
     * factory, while the public one passes TokenRepository::new.
     */
    private final RepositoryFactory<TokenRepository> tokenRepositoryFactory;

    public JpdTokenRepositoryFacade(DataSource dataSource) {
        this(dataSource, new DatabaseJobRunner(), TokenRepository::new);
    }

    @Override
    public void replaceServiceToken(JpdBaseUrl jpdBaseUrl, org.jalrenor.primitives.ServiceType serviceType,
            AuthorizationToken token) {
        replaceToken(jpdBaseUrl, token, ServiceTypeMapper.INSTANCE.map(serviceType));
    }

    private void replaceToken(JpdBaseUrl jpdBaseUrl, AuthorizationToken token, ServiceType serviceType) {
        // One connection serves every attempt; an SQLException from opening or closing it is
        // rethrown as UnrecoverableRepositoryException.
        try (Connection connection = dataSource.getConnection()) {
            // The same repository is reused across attempts; the loop below has an empty body, so
            // tryReplaceToken runs in the update clause after the first check on false, and again
            // each time it returns false.
            TokenRepository tokenRepository = tokenRepositoryFactory.create(connection);
            // Retry until the token is written without a conflict or deadlock
            for (boolean replaceOk = false; !replaceOk;
                    replaceOk = tryReplaceToken(jpdBaseUrl, token, serviceType, tokenRepository)) {
            }
        } catch (SQLException sqle) {
            throw new UnrecoverableRepositoryException(sqle);
        }
    }

    /**
     * Returns true once a write succeeds and false for the two conflict kinds; any other exception
     * leaves the retry loop and reaches the caller.
     */
    private boolean tryReplaceToken(JpdBaseUrl jpdBaseUrl, AuthorizationToken token, ServiceType serviceType,
            TokenRepository tokenRepository) {
        try {
            doReplaceToken(jpdBaseUrl, token, serviceType, tokenRepository);
            return true;
        } catch (WriteOneRepositoryException e) {
            // Raised on the update path; the next attempt starts over with an insert rather than
            // retrying the update.
            log.trace("Conflict while updating token for {} : retrying", jpdBaseUrl.getRawValue(), e);
            return false;
        } catch (TransactionDeadlockException e) {
            log.debug("Deadlock while replacing token", e);
            return false;
        }
    }

    /**
     * Insert first, update on duplicate key: the first write for a URL and service type inserts a
     * row, and a later write for the same pair hits DuplicateKeyException and updates the value
     * instead.
     */
    private void doReplaceToken(JpdBaseUrl jpdBaseUrl, AuthorizationToken token, ServiceType serviceType,
            TokenRepository tokenRepository)
            throws WriteOneRepositoryException, TransactionDeadlockException {
        try {
            doCreateToken(jpdBaseUrl, token, serviceType, tokenRepository);
        } catch (DuplicateKeyException dke) {
            log.trace("Conflict while creating token for {} : updating instead", jpdBaseUrl.getRawValue(), dke);
            doUpdateToken(jpdBaseUrl, token, serviceType, tokenRepository);
        }
    }

    private void doCreateToken(JpdBaseUrl jpdBaseUrl, AuthorizationToken token, ServiceType serviceType,
            TokenRepository tokenRepository)
            throws DuplicateKeyException, TransactionDeadlockException {
        // The row carries the raw base URL string, the mapped service type and the token value.
        tokenRepository.create(Token.builder()
                .jpdBaseUrl(jpdBaseUrl.getRawValue())
                .serviceType(serviceType)
                .value(token.getValue())
                .build());
        log.debug("Created token for {} of {}", serviceType, jpdBaseUrl);
    }

    private void doUpdateToken(JpdBaseUrl jpdBaseUrl, AuthorizationToken token, ServiceType serviceType,
            TokenRepository tokenRepository)
            throws WriteOneRepositoryException, TransactionDeadlockException {
        // Builds the same three-field Token as doCreateToken, so an update after a duplicate key
        // writes the content the insert would have.
        tokenRepository.update(Token.builder()
                .jpdBaseUrl(jpdBaseUrl.getRawValue())
                .serviceType(serviceType)
                .value(token.getValue())
                .build());
        log.debug("Updated Access token for {} of {}", serviceType, jpdBaseUrl);
    }

    @Override
    public Optional<AuthorizationToken> findServiceTokenByUrl(JpdBaseUrl jpdBaseUrl,
            org.jalrenor.primitives.ServiceType serviceType) {
        return findTokenByUrlAndServiceType(jpdBaseUrl, ServiceTypeMapper.INSTANCE.map(serviceType));
    }

    private Optional<AuthorizationToken> findTokenByUrlAndServiceType(JpdBaseUrl jpdBaseUrl, ServiceType serviceType) {
        // runJob returns the lambda's result, so the caller gets an empty Optional when no row
        // matches and the mapped token otherwise.
        return databaseJobRunner.runJob(dataSource, connection -> {
            TokenRepository tokenRepository = tokenRepositoryFactory.create(connection);
            Optional<Token> token = tokenRepository.findByJpdBaseUrlAndServiceType(jpdBaseUrl.getRawValue(),
                    serviceType);
            return token.map(JPD_TOKEN_MAPPER::map);
        });
    }

    @Override
    public void clearTokens(JpdBaseUrl jpdBaseUrl) {
        // Deletes the URL's tokens of every service type without going through DatabaseJobRunner;
        // both SQL errors and a deadlock become UnrecoverableRepositoryException, with no retry.
        try (Connection connection = dataSource.getConnection()) {
            TokenRepository tokenRepository = tokenRepositoryFactory.create(connection);
            tokenRepository.deleteByJpdBaseUrl(jpdBaseUrl.getRawValue());
            log.debug("Cleared all tokens for {}", jpdBaseUrl);
        } catch (SQLException | TransactionDeadlockException sqle) {
            throw new UnrecoverableRepositoryException(sqle);
        }
    }

    @Override
    public void clearTokens(JpdBaseUrl jpdBaseUrl, List<org.jalrenor.primitives.ServiceType> serviceTypes) {
        // Runs as a named write job with the RETHROW failure handler; each primitives service type
        // in the list is mapped before the delete, and an empty list reaches the repository as an
        // empty list.
        databaseJobRunner.runJob(dataSource, DatabaseWriteJob.builder()
                .name(String.format("Clear tokens of %s", jpdBaseUrl.getRawValue()))
                .main(connection -> {
                    TokenRepository tokenRepository = tokenRepositoryFactory.create(connection);
                    tokenRepository.deleteByJpdBaseUrlAndServiceType(jpdBaseUrl.getRawValue(), serviceTypes.stream().map(
                            ServiceTypeMapper.INSTANCE::map).collect(Collectors.toList()));
                })
                .failureHandler(DatabaseWriteJob.FailureHandler.RETHROW)
                .build());
    }

}
