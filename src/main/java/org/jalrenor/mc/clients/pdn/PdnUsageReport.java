/*
 * Immutable usage snapshot with a top-level download size plus per-month and per-year breakdowns,
 * bound from snake_case JSON keys such as collect_timestamp and service_id.
 */
package org.jalrenor.mc.clients.pdn;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.List;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class PdnUsageReport {
    long collectTimestamp;
    long downloadSize;
    List<Month> months;
    List<Year> years;
    String serviceId;

    @Value
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    public static class Month {
        int year;
        int month;
        /**
         * The explicit name overrides the snake_case strategy, so this field reads from "value"
         * rather than "download_size".
         */
        @JsonProperty("value")
        long downloadSize;

        /**
         * Arguments go to the all-args constructor in field order: year, month, then size.
         */
        public static Month of(int year, int month, long downloadSize) {
            return new Month(year, month, downloadSize);
        }
    }

    @Value
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    public static class Year {
        int year;
        @JsonProperty("value")
        long downloadSize;

        public static Year of(int year, long downloadSize) {
            return new Year(year, downloadSize);
        }
    }
}
