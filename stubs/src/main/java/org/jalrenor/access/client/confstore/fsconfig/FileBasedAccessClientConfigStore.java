/*
 * Stand-in for the platform's Access client library, which no public registry serves: only the
 * members this project calls, written from their callers.
 */
package org.jalrenor.access.client.confstore.fsconfig;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Supplier;

import lombok.Getter;

import org.jalrenor.access.client.AccessClientBuilder;
import org.jalrenor.access.common.ServiceId;

/**
 * What a service knows for joining Access, kept under a directory: its service id, its node id,
 * and the joined token in the file keys/<service id>.token (the token text only).
 */
public class FileBasedAccessClientConfigStore {

    private final File dir;
    private final Supplier<ServiceId> serviceIdSupplier;
    @Getter
    private final String nodeId;

    public FileBasedAccessClientConfigStore(File dir, Supplier<ServiceId> serviceIdSupplier, String nodeId) {
        this.dir = dir;
        this.serviceIdSupplier = serviceIdSupplier;
        this.nodeId = nodeId;
    }

    /**
     * A client builder that already holds this store's service id.
     */
    public AccessClientBuilder newClientBuilder() {
        return AccessClientBuilder.newBuilder().serviceId(getServiceId());
    }

    public ServiceId getServiceId() {
        return serviceIdSupplier.get();
    }

    /**
     * Writes the token as the whole content of keys/<service id>.token, creating the directories.
     */
    public void saveAccessToken(String token) throws IOException {
        Path file = tokenFile();
        Files.createDirectories(file.getParent());
        Files.writeString(file, token, StandardCharsets.UTF_8);
    }

    /**
     * The file the joined token is saved in.
     */
    public Path tokenFile() {
        return dir.toPath().resolve("keys").resolve(getServiceId().getFormattedName() + ".token");
    }
}
