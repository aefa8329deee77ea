/*
 * Shared deserializer for the legacy system-service endpoints used by both legacy clients: it
 * reads the response's id string into a ServiceId and returns null when that field is absent.
 */
package org.jalrenor.mc.clients.legacy;

import java.io.IOException;

import lombok.experimental.UtilityClass;

import org.jalrenor.mc.clients.rest.RestCallResponse;
import org.jalrenor.mc.clients.utils.JsonUtils;
import org.jalrenor.primitives.ServiceId;

@UtilityClass
final class LegacyClientHelper {

    static ServiceId deserializeSystemServiceResponse(RestCallResponse restCallResponse) throws IOException {
        return JsonUtils.getString(restCallResponse, "id")
                .map(ServiceId::of)
                .orElse(null);
    }
}
