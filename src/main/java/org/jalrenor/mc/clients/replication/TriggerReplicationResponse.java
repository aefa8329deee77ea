package org.jalrenor.mc.clients.replication;

import com.fasterxml.jackson.annotation.JsonCreator;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Value;

/**
 * One entry of the {"messages":[{"level", "message"}]} answer to a replication trigger.
 */
@Value
@Builder
@AllArgsConstructor(onConstructor_ = @JsonCreator)
public class TriggerReplicationResponse {

    String level;
    String message;
}
