package org.jalrenor.mc.clients;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.jalrenor.jpd.standin.StandInModel.License;
import org.jalrenor.jpd.standin.StandInModel.LicenseBody;
import org.jalrenor.mc.clients.rest.RestCallbacks;
import org.junit.jupiter.api.Test;

class LicenseClientTest {

    @Test
    void readsDeploysAndReadsBackLicenses() throws Exception {
        try (JpdTestEnvironment env = new JpdTestEnvironment()) {
            RemoteJpdClient remote = env.pairedRemote();
            assertEquals(expected(env), summaries(remote));
            remote.license().deploy(List.of("key-1"));
            List<String> heard = new ArrayList<>();
            remote.license().deployAsync(List.of("key-2"), RestCallbacks.delegate(v -> heard.add("ok"), e -> heard.add("error"))).get();
            assertEquals(List.of("ok"), heard);
            assertEquals(List.of("key-1", "key-2"), env.jpd.getDeployedLicenseKeys());
            assertEquals(3, env.jpd.getLicenses().size());
            assertEquals(expected(env), summaries(remote));
        }
    }

    @Test
    void singleLicenseWithoutHashTakesHashAndTypeFromVersion() throws Exception {
        try (JpdTestEnvironment env = new JpdTestEnvironment()) {
            // The input "0a1bT" with "May 15, 2030" is expected to come back as hash "0a1b", type
            // Trial, node "single" and date 2030-05-15.
            env.jpd.setLicenses(LicenseBody.SINGLE_WITHOUT_HASH,
                    List.of(new License("Trial", "May 15, 2030", "Someone", "0a1bT", null, null, false)));
            List<String> heard = new ArrayList<>();
            List<org.jalrenor.mc.clients.license.License> licenses = env.pairedRemote().license()
                    .getLicenses(RestCallbacks.delegate(l -> heard.add("ok"), e -> heard.add("error"))).get();
            assertEquals(List.of("0a1b/Trial/single/2030-05-15"), licenses.stream().map(LicenseClientTest::summary).collect(Collectors.toList()));
            assertEquals(List.of("ok"), heard);
        }
    }

    @Test
    void dropsNullLicensesAndParsesHashTypes() throws Exception {
        try (JpdTestEnvironment env = new JpdTestEnvironment()) {
            // The all-null licence is dropped. "CE" gives both hash and type CE. For "0a1bX", the
            // trailing X yields type "N/A", and its "Not in use" node becomes null.
            env.jpd.setLicenses(LicenseBody.CLUSTER, List.of(
                    new License(null, null, null, null, "Not in use", "Not in use", false),
                    new License("Community", "May 15, 2030", "A", "CE", "n1", "u1", false),
                    new License("?", "May 15, 2030", "B", "0a1bX", "Not in use", "Not in use", false)));
            assertEquals(List.of("CE/CE/n1/2030-05-15", "0a1b/N/A/null/2030-05-15"), summaries(env.pairedRemote()));
        }
    }

    private static List<String> summaries(RemoteJpdClient remote) throws Exception {
        return remote.license().getLicenses(RestCallbacks.noop()).get().stream()
                .map(LicenseClientTest::summary).collect(Collectors.toList());
    }

    private static String summary(org.jalrenor.mc.clients.license.License l) {
        return l.getLicenseHash() + "/" + l.getType() + "/" + l.getNodeId() + "/" + l.getValidThrough();
    }

    /**
     * The stand-in's licences, all Enterprise ("E" suffix), as the client should report them.
     */
    private static List<String> expected(JpdTestEnvironment env) {
        return env.jpd.getLicenses().stream().map(l -> l.licenseHash().substring(0, l.licenseHash().length() - 1)
                + "/Enterprise/" + ("Not in use".equals(l.nodeId()) ? null : l.nodeId()) + "/"
                + LocalDate.now(env.jpd.getClock()).plusYears(1)).collect(Collectors.toList());
    }
}
