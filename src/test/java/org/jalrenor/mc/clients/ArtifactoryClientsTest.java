package org.jalrenor.mc.clients;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.jalrenor.jpd.standin.StandInModel;
import org.jalrenor.jpd.standin.StandInModel.ReplicationJob;
import org.jalrenor.mc.clients.key.TrustedKey;
import org.jalrenor.mc.clients.lifecycle.LifecycleLinkResult;
import org.jalrenor.mc.clients.replication.ReplicationJobResponse;
import org.jalrenor.mc.clients.replication.ReplicationResponse;
import org.jalrenor.mc.clients.replication.ReplicationResponseDetails;
import org.jalrenor.mc.clients.replication.RepositoryResponse;
import org.jalrenor.mc.clients.replication.RepositoryType;
import org.jalrenor.mc.clients.replication.TimeStrategy;
import org.jalrenor.mc.clients.rest.RestCallback;
import org.jalrenor.mc.clients.rest.RestCallbacks;
import org.jalrenor.mc.clients.usage.JfmcUsage;
import org.junit.jupiter.api.Test;

class ArtifactoryClientsTest {

    /**
     * A bounded wait, so a call that never completes fails the test with a TimeoutException
     * instead of hanging. A future that completed exceptionally surfaces here as
     * ExecutionException, which the assertThrows checks below expect.
     */
    static <T> T await(CompletableFuture<T> future) throws Exception {
        return future.get(10, TimeUnit.SECONDS);
    }

    /**
     * Adapts a future into a RestCallback: success completes it and failure completes it
     * exceptionally. Tests can then check what the callback heard apart from the future the call
     * returns.
     */
    static <T> RestCallback<T> into(CompletableFuture<T> future) {
        return RestCallbacks.delegate(future::complete, future::completeExceptionally);
    }

    @Test
    void uploadsATrustedKey() throws Exception {
        try (JpdTestEnvironment env = new JpdTestEnvironment()) {
            await(env.pairedRemote().trustedKey().uploadKey(TrustedKey.builder().alias("mc").publicKey("PUB-KEY").build(), RestCallbacks.noop()));
            assertEquals(List.of(new StandInModel.TrustedKey("mc", "PUB-KEY")), env.jpd.getTrustedKeys());
        }
    }

    @Test
    void edgeStatusKeepsTheBytesAsSent() throws Exception {
        try (JpdTestEnvironment env = new JpdTestEnvironment()) {
            // Irregular spacing and a newline make the JSON unlike any re-serialized form, so byte
            // equality proves the client passes the body through untouched.
            String json = "{ \"edge\" :true,\n \"nodes\":[1, 2] }";
            env.jpd.setEdgeStatus(json);
            assertArrayEquals(json.getBytes(StandardCharsets.UTF_8), await(env.pairedRemote().edgeStatus().get(RestCallbacks.noop())).getData());
        }
    }

    @Test
    void replicationsJobsRepositoriesDetailsAndTrigger() throws Exception {
        try (JpdTestEnvironment env = new JpdTestEnvironment()) {
            Instant now = Instant.now();
            env.jpd.setReplications(List.of(StandInModel.Replication.of("libs", "http://target/libs", "PUSH")));
            // Started three hours ago and finished two hours ago, so it lies wholly before the
            // one-hour bound used below.
            ReplicationJob old = new ReplicationJob(now.minus(Duration.ofHours(3)), now.minus(Duration.ofHours(2)), "FINISHED",
                    "FULL", "PUSH", "libs/a", "libs", "http://target/libs", null);
            // Started ten minutes ago and still running (null finish time). Its statistics end in
            // 5L, which the assertion on totalBytesTransferred reads back.
            ReplicationJob recent = new ReplicationJob(now.minus(Duration.ofMinutes(10)), null, "RUNNING", "EVENT_BASED",
                    "PUSH", "libs/b", "libs", "http://target/libs",
                    new StandInModel.ReplicationStatistics(1, 2, 3, 4L, 5L));
            env.jpd.setReplicationJobs(List.of(old, recent));
            env.jpd.setRepositories(List.of(new StandInModel.Repository("remote-1", "REMOTE", "http://up", "maven", null),
                    new StandInModel.Repository("local-1", "LOCAL", null, "npm", "d")));
            RemoteJpdClient remote = env.pairedRemote();

            List<ReplicationResponse> replications = await(remote.replications().getReplications(RestCallbacks.noop()));
            assertEquals("libs", replications.get(0).getRepoKey());
            assertEquals("http://target/libs", replications.get(0).getUrl());

            long oneHourAgo = now.minus(Duration.ofHours(1)).toEpochMilli();
            // With OR and only a since bound of one hour ago, the test expects just libs/b: the
            // old job started and finished before that bound.
            List<ReplicationJobResponse> jobs = await(remote.replications().getReplicationJobs(TimeStrategy.OR, oneHourAgo, RestCallbacks.noop()));
            assertEquals(List.of("libs/b"), repoPaths(jobs));
            // The start time must survive the round trip exactly, down to the Instant.
            assertEquals(recent.startedAfter(), jobs.get(0).getJobDetails().getStartedAfter().toInstant());
            assertEquals(5L, jobs.get(0).getReplicationDetails().getReplicationStatistics().getTotalBytesTransferred());
            // with finishedBefore and AND, only the job inside both bounds
            assertEquals(List.of("libs/a"), repoPaths(await(remote.replications().getReplicationJobs(TimeStrategy.AND,
                    now.minus(Duration.ofHours(4)).toEpochMilli(), oneHourAgo, RestCallbacks.noop()))));

            // Asking for REMOTE must filter out local-1 and keep every field of remote-1,
            // including its null last field.
            List<RepositoryResponse> remotes = await(remote.replications().getRepositories(RepositoryType.REMOTE, RestCallbacks.noop()));
            assertEquals(List.of(new RepositoryResponse("remote-1", "REMOTE", "http://up", "maven", null)), remotes);

            CompletableFuture<ReplicationResponseDetails> heard = new CompletableFuture<>();
            // The window is given in milliseconds (one hour is 3,600,000). The callback and the
            // returned future must carry equal results. Those results must combine the
            // replications, the jobs inside the window and the remote repositories fetched
            // separately above.
            ReplicationResponseDetails details = await(remote.replications().details(into(heard), Duration.ofHours(1).toMillis()));
            assertEquals(details, await(heard));
            assertEquals(replications, details.getReplications());
            assertEquals(List.of("libs/b"), repoPaths(details.getJobs()));
            assertEquals(remotes, details.getRemoteRepositories());

            // Triggering returns the JPD's messages. An unknown repository key makes the future
            // fail, which await rethrows as ExecutionException.
            assertEquals(List.of("PUSH replication of 'libs' with http://target/libs was scheduled"),
                    await(remote.replications().trigger("libs", RestCallbacks.noop())));
            assertThrows(ExecutionException.class, () -> await(remote.replications().trigger("none", RestCallbacks.noop())));
        }
    }

    /**
     * Keeps response order, so the list assertions also check the order of the jobs.
     */
    private static List<String> repoPaths(List<ReplicationJobResponse> jobs) {
        return jobs.stream().map(job -> job.getReplicationDetails().getReplicationMetaData().getRepoPath()).collect(Collectors.toList());
    }

    @Test
    void readsUsedSpace() throws Exception {
        try (JpdTestEnvironment env = new JpdTestEnvironment()) {
            // Used space is passed through as the JPD's string, not parsed into a number.
            env.jpd.setUsedSpace("3.5 GB");
            assertEquals("3.5 GB", await(env.pairedRemote().storage().getStorageInfo(RestCallbacks.noop())).getUsedSpace());
        }
    }

    @Test
    void readsPlatformConfig() throws Exception {
        try (JpdTestEnvironment env = new JpdTestEnvironment()) {
            env.jpd.setBaseUrlConfig("https://custom.example.com/artifactory");
            env.jpd.setHideUnauthorizedResources(true);
            env.jpd.setSaas(true);
            RemoteJpdClient remote = env.pairedRemote();
            // The configured base URL ends in "/artifactory", but the custom base URL must come
            // back as the host root with a trailing slash.
            assertEquals(new URL("https://custom.example.com/"), await(remote.config().getCustomBaseUrl(RestCallbacks.noop())));
            // Flags come back as a map keyed by the JPD's snake_case flag name.
            assertEquals(Map.of("hide_unauthorized_resources", true), await(remote.config().getPlatformSecurityFlags(RestCallbacks.noop())));
            assertEquals(Optional.of(true), await(remote.config().getSaas()));
        }
    }

    @Test
    void platformConfigFallbacks() throws Exception {
        try (JpdTestEnvironment env = new JpdTestEnvironment()) {
            env.jpd.setSaas(null);
            env.jpd.setHideUnauthorizedResources(null);
            RemoteJpdClient remote = env.pairedRemote();
            // saas answered 404: not saas, no error
            assertEquals(Optional.empty(), await(remote.config().getSaas()));
            // no base_url configured: the JPD's own URL
            assertEquals(env.remoteUrl().getUrl(), await(remote.config().getCustomBaseUrl(RestCallbacks.noop())));
            // a missing security flag is an error, not false
            assertThrows(ExecutionException.class, () -> await(remote.config().getPlatformSecurityFlags(RestCallbacks.noop())));
        }
    }

    @Test
    void lifecycleLinkIsColdWithServiceIdOrWarm() throws Exception {
        try (JpdTestEnvironment env = new JpdTestEnvironment()) {
            RemoteJpdClient remote = env.pairedRemote();
            CompletableFuture<LifecycleLinkResult> warm = new CompletableFuture<>();
            remote.lifecycleLink().getLifecycleLink(into(warm));
            assertEquals(LifecycleLinkResult.builder().storageType(LifecycleLinkResult.StorageType.WARM).build(), await(warm));

            env.jpd.setLifecycleLink(new StandInModel.LifecycleLink("COLD", "jfrt@cold", "http://cold/"));
            CompletableFuture<LifecycleLinkResult> cold = new CompletableFuture<>();
            remote.lifecycleLink().getLifecycleLink(into(cold));
            // For a COLD link, only the storage type and service id are kept; the link's URL is
            // absent from the result.
            assertEquals(LifecycleLinkResult.builder().storageType(LifecycleLinkResult.StorageType.COLD).serviceId("jfrt@cold").build(), await(cold));
        }
    }

    @Test
    void sendsAUsageReport() throws Exception {
        try (JpdTestEnvironment env = new JpdTestEnvironment()) {
            // The report sets no attributes, but the stored JSON must hold an empty attributes
            // object. Comparing JsonNode trees makes field order and spacing irrelevant.
            JfmcUsage usage = JfmcUsage.builder().productId("jfmc/1.0")
                    .features(List.of(JfmcUsage.Feature.builder().featureId("jpds").count(3).build())).build();
            await(env.pairedRemote().usage().sendReport(usage, RestCallbacks.noop()));
            assertEquals(List.of(new ObjectMapper().readTree("{\"productId\":\"jfmc/1.0\",\"features\":"
                    + "[{\"featureId\":\"jpds\",\"count\":3,\"attributes\":{}}]}")), env.jpd.getUsageReports());
        }
    }
}
