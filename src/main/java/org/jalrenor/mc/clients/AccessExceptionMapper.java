/*
 * Translates failures from the Access join flow into this module's client exceptions, choosing by
 * exception type, HTTP status code and message prefix. The map method tests these cases in order
 * and falls back to UnrecoverableClientException when none matches. messageStartsWith is the
 * shared prefix test.
 */
package org.jalrenor.mc.clients;

import java.util.Optional;
import java.util.concurrent.ExecutionException;

import org.jalrenor.access.client.AccessClientException;
import org.jalrenor.access.client.AccessClientHttpException;
import org.jalrenor.common.ExecutionFailed;
import org.jalrenor.mc.clients.rest.ForbiddenException;
import org.jalrenor.mc.clients.rest.UnreachableException;
import org.jalrenor.mc.clients.rest.UnrecoverableClientException;
import org.jalrenor.primitives.ServiceType;
import org.mapstruct.Mapper;

@Mapper
abstract class AccessExceptionMapper {

    private static final String UNABLE_TO_CONNECT_MESSAGE = "Unable to connect to Access server";
    private static final String COULD_NOT_BUILD_JWT_WITH_JOIN_KEY = "Could not build JWT with join key";
    private static final String FAILED_TO_FETCH_ROOT_CERT = "Failed to fetch and save root certificate from the access server";


    Exception map(Exception accessException, JpdServiceRestUrlResolver restUrlResolver) {

        if (accessException instanceof AccessClientHttpException) {

            int statusCode = ((AccessClientHttpException) accessException).getStatusCode();

            // A 403 from Access is forbidden; a 400 is reported as forbidden too, not as a bad request.
            if (statusCode == 400 || statusCode == 403) {

                return new ForbiddenException(
                        restUrlResolver,
                        ServiceType.ACCESS,
                        accessException.getMessage(),
                        accessException
                );
            }

            // Any other status, such as 500, is treated as unrecoverable.
            return new UnrecoverableClientException(accessException);
        }

        // Only an ExecutionFailed cause counts as unreachable; any other cause falls to the final
        // unrecoverable return.
        if (accessException instanceof ExecutionException) {
            Throwable cause = accessException.getCause();

            if (cause instanceof ExecutionFailed) {

                return new UnreachableException(
                        restUrlResolver,
                        cause.getMessage(),
                        cause,
                        false
                );
            }

        } else if (accessException instanceof IllegalStateException) {

            // For an IllegalStateException the cause is checked first; if the cause gives no
            // result, the exception's own message is tested for the JWT prefix.
            Throwable cause = accessException.getCause();

            if (cause instanceof AccessClientHttpException) {

                int statusCode = ((AccessClientHttpException) cause).getStatusCode();
                // 502 and 404 are reported as unreachable; other codes fall through to the JWT
                // message check below.
                if (statusCode == 502 || statusCode == 404) {

                    return new UnreachableException(
                            restUrlResolver,
                            cause.getMessage(),
                            cause,
                            false
                    );
                }

            } else if (cause instanceof AccessClientException) {

                // Only connection and root-certificate failures, matched by message prefix, are
                // reported as unreachable; other AccessClientException messages fall through.
                if (messageStartsWith(cause, UNABLE_TO_CONNECT_MESSAGE) ||
                        messageStartsWith(cause, FAILED_TO_FETCH_ROOT_CERT)) {

                    return new UnreachableException(
                            restUrlResolver,
                            cause.getMessage(),
                            cause,
                            false
                    );
                }
            }

            // Example: an IllegalStateException whose message begins with the JWT text and whose
            // cause is an HTTP 500 yields BadTokenJpdException.
            if (messageStartsWith(accessException, COULD_NOT_BUILD_JWT_WITH_JOIN_KEY)) {

                return new BadTokenJpdException(
                        restUrlResolver.getURL(),
                        accessException
                );
            }
        }

        return new UnrecoverableClientException(accessException);
    }

    /**
     * A null message gives false instead of failing.
     */
    private boolean messageStartsWith(Throwable exception, String start) {

        return Optional.of(exception)
                .map(Throwable::getMessage)
                .map(message -> message.startsWith(start))
                .orElse(false);
    }
}
