/*
 * Issues asynchronous REST calls to the Artifactory service of the local server: listing
 * replication configurations, listing replication jobs in a time window, listing repositories of
 * one type, and triggering replication of a repository. Each public call resolves a relative path
 * through the resolver factory, builds a RestCall with its own deserializer and the caller's
 * callback, and returns the future produced by the executor. The details method hands this client
 * to a ReplicationDetailsDelegate, which combines three of these calls into one result.
 * Deserializers read the response body into typed lists with the mapper from ObjectMappers.
 */
package org.jalrenor.mc.clients.replication;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;

import java.io.IOException;
import java.io.InputStream;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import lombok.AllArgsConstructor;

import org.jalrenor.mc.clients.JpdBaseUrl;
import org.jalrenor.mc.clients.JpdUrlResolverFactory;
import org.jalrenor.mc.clients.rest.RestCall;
import org.jalrenor.mc.clients.rest.RestCallback;
import org.jalrenor.mc.clients.rest.RestExecutor;
import org.jalrenor.mc.clients.rest.RestUrlResolver;
import org.jalrenor.mc.common.util.ObjectMappers;
import org.jalrenor.primitives.ServiceType;

@AllArgsConstructor
public class ReplicationClient {
    /**
     * Relative paths for the resolver factory; their %s slots are filled with String.format before
     * resolving.
     */
    private static final String GET_REPLICATIONS_API = "/api/replications";
    /**
     * Both job paths take the time strategy's enum name and ISO-8601 instants; the second also
     * sets an upper bound on finish time.
     */
    private static final String REPLICATION_JOBS_API = "/api/jobs/replications?timeStrategy=%s&startedAfter=%s";
    private static final String REPLICATION_JOBS_API_WITH_FINISHED_BEFORE = "/api/jobs/replications?timeStrategy=%s&startedAfter=%s&finishedBefore=%s";
    private static final String REPOSITORY_API = "/api/repositories?type=%s";

    private static final String TRIGGER_REPLICATION_API = "/api/replication/execute/%s";

    private final JpdBaseUrl jpdBaseUrl;

    private final JpdUrlResolverFactory jpdUrlResolverFactory;

    private final RestExecutor callExecutor;

    /**
     * Fetches all replication configurations as a list; the callback is attached to the call and
     * the executor's future is returned as well.
     */
    public CompletableFuture<List<ReplicationResponse>> getReplications(final RestCallback<List<ReplicationResponse>> callback) {
        RestUrlResolver resolver = jpdUrlResolverFactory.create(jpdBaseUrl, ServiceType.ARTIFACTORY, GET_REPLICATIONS_API);
        RestCall<List<ReplicationResponse>> restCall = RestCall.<List<ReplicationResponse>>builder()
                .httpMethod(RestCall.Method.GET)
                .restUrlResolver(resolver)
                .deserializer(response ->  deserializeReplicationResponse(response.getResponseBodyAsStream()))
                .callback(callback)
                .build();
        return callExecutor.execute(restCall);
    }

    /**
     * Passing null for finishedBefore selects the path without that parameter, so only the start
     * bound applies.
     */
    public CompletableFuture<List<ReplicationJobResponse>> getReplicationJobs(final TimeStrategy timeStrategy, final long startedAfter, RestCallback<List<ReplicationJobResponse>> callback) {
        return getReplicationJobs(timeStrategy, startedAfter, null, callback);
    }

    public CompletableFuture<List<ReplicationJobResponse>> getReplicationJobs(final TimeStrategy timeStrategy, final long startedAfter, @Nullable Long finishedBefore, RestCallback<List<ReplicationJobResponse>> callback) {
        String url;
        // Epoch milliseconds become UTC instants in ISO_INSTANT form: startedAfter 0 with strategy
        // OR gives /api/jobs/replications?timeStrategy=OR&startedAfter=1970-01-01T00:00:00Z, and
        // 1500 gives 1970-01-01T00:00:01.500Z, since fractions appear only when non-zero.
        DateTimeFormatter formatter = DateTimeFormatter.ISO_INSTANT;
        if (finishedBefore != null) {
            url = String.format(REPLICATION_JOBS_API_WITH_FINISHED_BEFORE, timeStrategy.name(), formatter.format(Instant.ofEpochMilli(startedAfter)), formatter.format(Instant.ofEpochMilli(finishedBefore)));
        } else {
            url = String.format(REPLICATION_JOBS_API, timeStrategy.name(), formatter.format(Instant.ofEpochMilli(startedAfter)));
        }
        RestUrlResolver resolver = jpdUrlResolverFactory.create(jpdBaseUrl, ServiceType.ARTIFACTORY, url);
        RestCall<List<ReplicationJobResponse>> restCall = RestCall.<List<ReplicationJobResponse>>builder()
                .httpMethod(RestCall.Method.GET)
                .restUrlResolver(resolver)
                .deserializer(response ->  deserializeReplicationJobsResponse(response.getResponseBodyAsStream()))
                .callback(callback)
                .build();
        return callExecutor.execute(restCall);
    }

    public CompletableFuture<List<RepositoryResponse>> getRepositories(final RepositoryType repositoryType, final RestCallback<List<RepositoryResponse>> callback) {
        // The enum name is the query value, so RepositoryType.REMOTE requests
        // /api/repositories?type=REMOTE.
        RestUrlResolver resolver = jpdUrlResolverFactory.create(jpdBaseUrl, ServiceType.ARTIFACTORY, String.format(REPOSITORY_API, repositoryType.name()));
        RestCall<List<RepositoryResponse>> restCall = RestCall.<List<RepositoryResponse>>builder()
                .httpMethod(RestCall.Method.GET)
                .restUrlResolver(resolver)
                .deserializer(response ->  deserializeRepositoryResponse(response.getResponseBodyAsStream()))
                .callback(callback)
                .build();
        return callExecutor.execute(restCall);
    }

    /**
     * jobsSinceMillis is a look-back length, not a timestamp; the delegate subtracts it from the
     * current time. The resolver built here points at the replications path and serves the
     * delegate only for error reporting.
     */
    public CompletableFuture<ReplicationResponseDetails> details(final RestCallback<ReplicationResponseDetails> callback, long jobsSinceMillis) {
        ReplicationDetailsDelegate detailsDelegate = new ReplicationDetailsDelegate(this,
                jpdUrlResolverFactory.create(jpdBaseUrl, ServiceType.ARTIFACTORY, GET_REPLICATIONS_API));
        return detailsDelegate.get(jobsSinceMillis, callback);
    }

    /**
     * Sends a POST with no body set here; the key becomes the last path segment, so libs-remote
     * gives /api/replication/execute/libs-remote.
     */
    public CompletableFuture<List<String>> trigger(final String repoKey, final RestCallback<List<String>> callback) {
        RestUrlResolver resolver = jpdUrlResolverFactory.create(jpdBaseUrl, ServiceType.ARTIFACTORY, String.format(TRIGGER_REPLICATION_API, repoKey));
        RestCall<List<String>> restCall = RestCall.<List<String>>builder()
                .httpMethod(RestCall.Method.POST)
                .restUrlResolver(resolver)
                .deserializer(response -> deserializeTriggerResponse(response.getResponseBodyAsStream()))
                .callback(callback)
                .build();
        return callExecutor.execute(restCall);
    }

    /**
     * The body must be an object whose messages property holds an array; withRootName makes the
     * reader unwrap that property, and each entry's message is kept in order, so an empty array
     * yields an empty list.
     */
    List<String> deserializeTriggerResponse(InputStream responseBodyAsStream) throws IOException {
        ObjectMapper objectMapper = ObjectMappers.objectMapper();
        ObjectReader reader = objectMapper.readerFor(
                objectMapper.getTypeFactory().constructCollectionType(List.class, TriggerReplicationResponse.class))
                .withRootName("messages");
        List<TriggerReplicationResponse> replicationResponses = reader.readValue(responseBodyAsStream);
        return replicationResponses.stream().map(TriggerReplicationResponse::getMessage)
                .collect(Collectors.toList());
    }

    /**
     * Reads a top-level JSON array straight into a list of repositories.
     */
    List<RepositoryResponse> deserializeRepositoryResponse(InputStream responseBodyAsStream) throws IOException {
        ObjectMapper objectMapper = ObjectMappers.objectMapper();
        ObjectReader reader = objectMapper.readerFor(objectMapper.getTypeFactory().constructCollectionType(List.class, RepositoryResponse.class));
        return reader.readValue(responseBodyAsStream);
    }

    /**
     * Same shape as the repository reader: a top-level JSON array of replication entries.
     */
    List<ReplicationResponse> deserializeReplicationResponse(InputStream responseBodyAsStream) throws IOException {
        ObjectMapper objectMapper = ObjectMappers.objectMapper();
        ObjectReader reader = objectMapper.readerFor(objectMapper.getTypeFactory().constructCollectionType(List.class, ReplicationResponse.class));
        return reader.readValue(responseBodyAsStream);
    }

    List<ReplicationJobResponse> deserializeReplicationJobsResponse(InputStream responseBodyAsStream) throws IOException {
        // Unlike the other readers, this one skips unknown properties in job entries instead of
        // failing on them.
        ObjectMapper objectMapper = ObjectMappers.objectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        ObjectReader reader = objectMapper.readerFor(objectMapper.getTypeFactory().constructCollectionType(List.class, ReplicationJobResponse.class));
        return reader.readValue(responseBodyAsStream);
    }
}
