/*
 * Decides whether a failed REST call to a JPD is retried. Timeouts are always retried. A Forbidden
 * response is retried after the cached non-ACCESS tokens for this base URL are cleared, unless the
 * failing call targeted ACCESS. Any other failure follows the alwaysRetry flag.
 */
package org.jalrenor.mc.clients;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import lombok.Builder;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.mc.clients.rest.ForbiddenException;
import org.jalrenor.mc.clients.rest.HttpTimeoutException;
import org.jalrenor.mc.clients.rest.RestException;
import org.jalrenor.mc.clients.rest.RetryRestExecutor;
import org.jalrenor.primitives.ServiceType;

@Slf4j
@Builder
public class JpdRestCallFailureHandler implements RetryRestExecutor.FailureHandler {

    private final JpdBaseUrl jpdBaseUrl;
    private final JpdTokenRepository jpdTokenRepository;
    /**
     * Not final and without a builder default, so it is false when the builder never sets it.
     */
    private boolean alwaysRetry;

    @Override
    public boolean handleError(@Nonnull RestException restException) {
        if (restException instanceof HttpTimeoutException) {
            return true;
        } else if (restException instanceof ForbiddenException) {
            // Assumes a Forbidden exception carries a JpdServiceRestUrlResolver; any other
            // resolver type would make this cast throw ClassCastException.
            JpdServiceRestUrlResolver restUrlResolver = (JpdServiceRestUrlResolver) restException.getRestUrlResolver();
            ServiceType serviceType = restUrlResolver.getServiceType();

            // Forbidden calls to ACCESS are not retried
            if (serviceType == ServiceType.ACCESS) {
                return false;
            }

            /*
                On {@code Forbidden} errors, clear all tokens of the same {@link JpdBaseUrl}
                which are not ACCESS tokens, then retry
             */
            List<ServiceType> allServiceTypesButAccess = Arrays.stream(ServiceType.values())
                    .filter(st -> st != ServiceType.ACCESS)
                    .collect(Collectors.toList());
            // For example, a Forbidden on an ARTIFACTORY call clears every service type's token
            // for this URL except ACCESS, so the ACCESS token survives for the retry.
            this.jpdTokenRepository.clearTokens(this.jpdBaseUrl, allServiceTypesButAccess);
            log.debug("Cleared tokens for all services but access on {}", jpdBaseUrl);
            return true;
        } else {
            return this.alwaysRetry;
        }
    }
}
