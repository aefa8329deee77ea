/*
 * Fetches the platform proxy configuration from the local server's Artifactory service with one
 * GET and reports the outcome asynchronously as an Optional. The response body is parsed into a
 * ProxyDto and converted to a Proxy by the MapStruct mapper. A wrapping callback turns a parsed
 * proxy into a present Optional and a not-found status into an empty one, and forwards other
 * errors unchanged.
 */
package org.jalrenor.mc.clients.proxy;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Optional;

import javax.annotation.Nonnull;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.mc.clients.JpdBaseUrl;
import org.jalrenor.mc.clients.JpdUrlResolverFactory;
import org.jalrenor.mc.clients.rest.RestCall;
import org.jalrenor.mc.clients.rest.RestCallResponse;
import org.jalrenor.mc.clients.rest.RestCallback;
import org.jalrenor.mc.clients.rest.RestCallbackAdapter;
import org.jalrenor.mc.clients.rest.RestException;
import org.jalrenor.mc.clients.rest.RestExecutor;
import org.jalrenor.mc.clients.rest.RestUrlResolver;
import org.jalrenor.mc.common.util.ObjectMappers;
import org.jalrenor.primitives.ServiceType;

@Slf4j
@AllArgsConstructor
public class ProxyClient {
    /**
     * Artifactory path of the proxy configuration, resolved against the local server's base URL.
     */
    private static final String API_PROXY = "/api/system/configuration/platform/proxies/jfrt";

    private final JpdBaseUrl jpdBaseUrl;

    private final JpdUrlResolverFactory jpdUrlResolverFactory;

    private final RestExecutor callExecutor;

    public void getProxyFromLocalJpd(RestCallback<Optional<Proxy>> callback){
        RestUrlResolver resolver = jpdUrlResolverFactory.create(jpdBaseUrl, ServiceType.ARTIFACTORY, API_PROXY);
        RestCall<Proxy> restCall = RestCall.<Proxy>builder()
                .httpMethod(RestCall.Method.GET)
                .restUrlResolver(resolver)
                .deserializer(this::deserializeProxyResponse)
                .callback(new RestCallbackAdapter<>() {
                    // Returning false tells the executor that this GET is not to be retried.
                    public boolean canBeRetried() {
                        return false;
                    }

                    @Override
                    public void onSuccess(@Nonnull Proxy entity) {
                        callback.onSuccess(Optional.of(entity));
                    }

                    @Override
                    public void onError(@Nonnull RestException error) {
                        callback.onError(error);
                    }

                    // A missing proxy configuration is reported as an empty result
                    public void onNotFoundStatus(@Nonnull RestUrlResolver restCallUrl, @Nonnull ServiceType respondingServiceType, @Nonnull String errorMessage) {
                        callback.onSuccess(Optional.empty());
                    }
                })
                .build();
        // The executor's future is discarded, so results reach the caller only through the
        // callback.
        callExecutor.execute(restCall);
    }

    /**
     * Reads the body into a ProxyDto with the mapper from ObjectMappers, then converts it to a
     * Proxy through ProxyMapper.
     */
    Proxy deserializeProxyResponse(RestCallResponse response) throws IOException {
        ObjectMapper objectMapper = ObjectMappers.objectMapper();
        ProxyDto proxyResponse = objectMapper.readValue(response.getResponseBodyAsStream(), ProxyDto.class);
        return ProxyMapper.INSTANCE.map(proxyResponse);
    }

}
