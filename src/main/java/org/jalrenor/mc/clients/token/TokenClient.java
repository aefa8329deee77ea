/*
 * Client that gets tokens from the platform's services over REST, through three kinds of call: a
 * client-credentials token request, a token exchange and a pairing-token request. Each public
 * method builds a POST RestCall whose URL comes from jpdUrlResolverFactory for the fixed
 * jpdBaseUrl and a service type. It passes the call to the RestExecutor, which returns a
 * CompletableFuture. The blocking methods wait on that future for at most asyncTimeoutMillis and
 * convert its failures in the same way. An interrupt restores the thread's flag and throws
 * IllegalStateException, an ExecutionException goes through ExceptionMapper, and a timeout becomes
 * UnrecoverableClientException. Only createPairingTokenAsync returns the future without waiting.
 */
package org.jalrenor.mc.clients.token;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.annotation.Nullable;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.mc.clients.JpdBaseUrl;
import org.jalrenor.mc.clients.JpdUrlResolverFactory;
import org.jalrenor.mc.clients.rest.AuthorizationTokenProvider;
import org.jalrenor.mc.clients.rest.RestCall;
import org.jalrenor.mc.clients.rest.RestCallResponse;
import org.jalrenor.mc.clients.rest.RestCallbacks;
import org.jalrenor.mc.clients.rest.RestExecutor;
import org.jalrenor.mc.clients.rest.UnrecoverableClientException;
import org.jalrenor.mc.clients.utils.ExceptionMapper;
import org.jalrenor.mc.clients.utils.JsonUtils;
import org.jalrenor.mc.common.util.ObjectMappers;
import org.jalrenor.primitives.ServiceId;
import org.jalrenor.primitives.ServiceIdSupplier;
import org.jalrenor.primitives.ServiceType;

@Slf4j
@AllArgsConstructor
public class TokenClient {

  /**
   * Package-private path template whose %s is filled with the use case, so useCase "abc" gives
   * "/api/v1/service_trust/pairing/abc".
   */
  static final String TOKEN_PAIRING_ENDPOINT = "/api/v1/service_trust/pairing/%s";
  private static final String TOKEN_EXCHANGE_ENDPOINT = "/api/v1/service_trust/exchange";
  /**
   * Target values sent in exchange requests, one for each of the two exchangeMc methods.
   */
  private static final String MISSION_CONTROL_USECASE = "mission-control";
  private static final String MISSION_CONTROL_PDN_USECASE = "mission-control-pdn";

  private final RestExecutor restExecutor;
  private final JpdUrlResolverFactory jpdUrlResolverFactory;
  private final JpdBaseUrl jpdBaseUrl;
  /**
   * Gives the default subject, read again on every call, for the three-argument createToken and
   * both exchangeMc methods.
   */
  private final ServiceIdSupplier jfmcServiceIdSupplier;
  /**
   * Upper bound for every blocking wait on a future; going past it makes get throw
   * TimeoutException.
   */
  private final int asyncTimeoutMillis;

  /**
   * Posts the request as JSON to the ACCESS service's OAuth token endpoint and returns only the
   * access token string that deserializeTokenResponse takes from the body.
   */
  String createToken(TokenRequest tokenRequest) {
    try {
      return restExecutor
          .execute(
              RestCall.builder()
                  .httpMethod(RestCall.Method.POST)
                  .restUrlResolver(
                      jpdUrlResolverFactory.create(
                          jpdBaseUrl, ServiceType.ACCESS, "/api/v1/oauth/token"))
                  .deserializer(this::deserializeTokenResponse)
                  .contentType("application/json")
                  .body(tokenRequest)
                  .callback(
                      RestCallbacks.delegate(
                          entity -> log.debug("Get token from {} finished successfully", jpdBaseUrl),
                          restException -> log.debug("Could not get token from {}", jpdBaseUrl)))
                  .build())
          .get(asyncTimeoutMillis, TimeUnit.MILLISECONDS);
    } catch (InterruptedException e) {
      // Restores the interrupt flag so callers higher up can still see it; unlike exchangeToken,
      // the thrown exception carries no cause.
      Thread.currentThread().interrupt();
      throw new IllegalStateException();
    } catch (ExecutionException e) {
      log.trace("Could not get token from {}", jpdBaseUrl, e);
      // ExceptionMapper turns the failure wrapped by the future into an unchecked exception, which
      // is thrown here.
      throw ExceptionMapper.mapException(e);
    } catch (TimeoutException e) {
      throw new UnrecoverableClientException(e);
    }
  }

  /**
   * Uses the client's own service id, from jfmcServiceIdSupplier, as the token subject.
   */
  public String createToken(List<String> scopes, String audience, long expiresIn) {
    return createToken(buildRequest(scopes, audience, expiresIn, jfmcServiceIdSupplier.get()));
  }

  public String createToken(
      List<String> scopes, String audience, long expiresIn, ServiceId subject) {
    return createToken(buildRequest(scopes, audience, expiresIn, subject));
  }

  /**
   * Scopes are joined with single spaces, so ["read", "write"] becomes "read write", and an empty
   * list gives "". The grant is always client_credentials and never refreshable, and
   * includeReferenceToken is left unset, so it stays false.
   */
  private TokenRequest buildRequest(
      List<String> scopes, String audience, long expiresIn, ServiceId subject) {
    return TokenRequest.builder()
        .username(subject.getFormattedString())
        .audience(audience)
        .scope(String.join(" ", scopes))
        .grantType("client_credentials")
        .expiresIn(expiresIn)
        .refreshable(false)
        .build();
  }

  private String deserializeTokenResponse(RestCallResponse restCallResponse) throws IOException {
    // A body without an access_token string fails with UnrecoverableClientException instead of
    // returning null.
    return JsonUtils.getString(restCallResponse, "access_token")
        .orElseThrow(() -> new UnrecoverableClientException("Unable to parse token response."));
  }

  /**
   * Exchanges, at the ACCESS service, for a token aimed at the mission-control target, with the
   * client's own id as subject, and returns only its access token.
   */
  public String exchangeMcAccessToken(AuthorizationTokenProvider authorizationTokenProvider) {
    ExchangeTokenRequest request =
        ExchangeTokenRequest.builder()
            .subject(jfmcServiceIdSupplier.get().getFormattedString())
            .target(MISSION_CONTROL_USECASE)
            .build();

    return exchangeToken(ServiceType.ACCESS, request, authorizationTokenProvider).getAccessToken();
  }

  /**
   * Same as exchangeMcAccessToken, but the request names the mission-control-pdn target.
   */
  public String exchangeMcAccessTokenForPdn(
      AuthorizationTokenProvider authorizationTokenProvider) {
    ExchangeTokenRequest request =
        ExchangeTokenRequest.builder()
            .subject(jfmcServiceIdSupplier.get().getFormattedString())
            .target(MISSION_CONTROL_PDN_USECASE)
            .build();

    return exchangeToken(ServiceType.ACCESS, request, authorizationTokenProvider).getAccessToken();
  }

  /**
   * Exchanges a token through the exchange endpoint of the given {@code service}.
   *
   * @param service the service whose exchange endpoint is called.
   * @param exchangeTokenRequest complete request to exchange tokens.
   * @param tokenProvider a provider of authorization to call the exchange token endpoint.
   * @return the exchange response.
   */
  public ExchangeTokenResponse exchangeToken(
      ServiceType service,
      ExchangeTokenRequest exchangeTokenRequest,
      @Nullable AuthorizationTokenProvider tokenProvider) {
    // The failure handling matches createToken, except that the interrupt case keeps the
    // InterruptedException as the cause.
    try {
      return restExecutor
          .execute(
              RestCall.builder()
                  .httpMethod(RestCall.Method.POST)
                  .restUrlResolver(
                      jpdUrlResolverFactory.create(
                          jpdBaseUrl, service, TOKEN_EXCHANGE_ENDPOINT))
                  .deserializer(this::deserializeExchangeTokenResponse)
                  .contentType("application/json")
                  .body(exchangeTokenRequest)
                  .authorizationTokenProvider(tokenProvider)
                  .callback(
                      RestCallbacks.delegate(
                          entity ->
                              log.debug("Exchange token from {} finished successfully", jpdBaseUrl),
                          restException ->
                              log.debug("Could not exchange token from {}", jpdBaseUrl)))
                  .build())
          .get(asyncTimeoutMillis, TimeUnit.MILLISECONDS);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new IllegalStateException(e);
    } catch (ExecutionException e) {
      log.trace("Could not exchange token from {}", jpdBaseUrl, e);
      throw ExceptionMapper.mapException(e);
    } catch (TimeoutException e) {
      throw new UnrecoverableClientException(e);
    }
  }

  /**
   * Blocking form of createPairingTokenAsync, with the same timeout and exception mapping as the
   * other synchronous calls.
   */
  public PairingTokenResponse createPairingToken(ServiceType serviceType, String useCase) {
    try {
      return createPairingTokenAsync(serviceType, useCase).get(asyncTimeoutMillis, TimeUnit.MILLISECONDS);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new IllegalStateException();
    } catch (ExecutionException e) {
      log.trace("Could not create pairing token from {}", jpdBaseUrl, e);
      throw ExceptionMapper.mapException(e);
    } catch (TimeoutException e) {
      throw new UnrecoverableClientException(e);
    }
  }

  /**
   * Sends no body and sets no authorization provider. The use case is put into the path as given,
   * and the caller gets the executor's future directly, without a timeout.
   */
  public CompletableFuture<PairingTokenResponse> createPairingTokenAsync(ServiceType serviceType, String useCase) {
    return restExecutor.execute(
        RestCall.builder()
            .httpMethod(RestCall.Method.POST)
            .restUrlResolver(
                jpdUrlResolverFactory.create(
                    jpdBaseUrl, serviceType, String.format(TOKEN_PAIRING_ENDPOINT, useCase)))
            .deserializer(
                r ->
                    ObjectMappers.objectMapper().readValue(r.getResponseBody(), PairingTokenResponse.class))
            .contentType("application/json")
            .callback(
                RestCallbacks.delegate(
                    entity -> log.debug("Create pairing token from {} finished successfully", jpdBaseUrl),
                    restException -> log.debug("Could not create pairing token from {}", jpdBaseUrl, restException)))
            .build());
  }

  /**
   * Reads the response as a stream into ExchangeTokenResponse, so any field besides access_token
   * is subject to the mapper's own settings.
   */
  private ExchangeTokenResponse deserializeExchangeTokenResponse(RestCallResponse response)
      throws IOException {
    return ObjectMappers.objectMapper()
        .readValue(response.getResponseBodyAsStream(), ExchangeTokenResponse.class);
  }
}
