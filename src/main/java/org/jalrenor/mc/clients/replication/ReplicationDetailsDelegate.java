/*
 * Gathers replication configurations, recent replication jobs and remote repositories into one
 * ReplicationResponseDetails. All three requests start before any is awaited, so they run
 * concurrently. Their results are then joined, and the final outcome, success or failure, goes
 * through CompletableFutureUtils.handleErrors to the caller's callback, together with the resolver
 * and the stack captured at entry.
 */
package org.jalrenor.mc.clients.replication;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.mc.clients.rest.RestCallback;
import org.jalrenor.mc.clients.rest.RestCallbacks;
import org.jalrenor.mc.clients.rest.RestUrlResolver;
import org.jalrenor.mc.clients.utils.CompletableFutureUtils;

@AllArgsConstructor
@Slf4j
public class ReplicationDetailsDelegate {

    private final ReplicationClient replicationClient;
    private final RestUrlResolver restUrlResolver;

    public CompletableFuture<ReplicationResponseDetails> get(long jobsSinceMillis, final RestCallback<ReplicationResponseDetails> callback) {
        // Captured on the calling thread, because the later stages may run on other threads where
        // this stack is no longer available.
        StackTraceElement[] originalStacktrace = Thread.currentThread().getStackTrace();

        CompletableFuture<List<ReplicationResponse>> replicationsFuture = replicationClient.getReplications(
                RestCallbacks.delegateError(restException -> log.debug("Error fetching replications.", restException))
        );

        CompletableFuture<List<ReplicationJobResponse>> replicationJobsFuture = replicationClient.getReplicationJobs(
                TimeStrategy.OR,
                Instant.now().minus(Duration.ofMillis(jobsSinceMillis)).toEpochMilli(),
                RestCallbacks.delegateError(restException -> log.debug("Error fetching replication jobs.", restException))
        );

        CompletableFuture<List<RepositoryResponse>> repositoriesFuture = replicationClient.getRepositories(
                RepositoryType.REMOTE,
                RestCallbacks.delegateError(restException -> log.debug("Error fetching remote repositories.", restException))
        );

        // Waits for the replications list first, then pairs jobs with repositories; if any of the
        // three futures fails, the returned future completes exceptionally.
        return replicationsFuture
                .thenComposeAsync(reps -> replicationJobsFuture.thenCombine(repositoriesFuture,
                        (jobs, repos) -> new ReplicationResponseDetails(reps, jobs, repos)))
                .whenComplete(CompletableFutureUtils.handleErrors(callback, restUrlResolver, originalStacktrace));
    }

}
