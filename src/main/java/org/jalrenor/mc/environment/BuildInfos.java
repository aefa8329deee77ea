package org.jalrenor.mc.environment;

import lombok.Value;

/**
 * What this server tells Access about itself when it joins: product name, version and revision.
 */
@Value
public class BuildInfos {
    String name;
    String version;
    String revision;
}
