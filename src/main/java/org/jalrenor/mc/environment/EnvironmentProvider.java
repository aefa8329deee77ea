package org.jalrenor.mc.environment;

import java.nio.file.Path;
import java.nio.file.Paths;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

/**
 * The server's environment: its file system layout under a home directory and its system
 * configuration. Both are read from system properties on each call, so a change of
 * {@value #HOME_PROPERTY} is seen by the next lookup.
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class EnvironmentProvider {

    /**
     * The system property naming the home directory; the default is {@code <java.io.tmpdir>/jfmc}.
     */
    public static final String HOME_PROPERTY = "jfmc.home";

    private static final EnvironmentProvider INSTANCE = new EnvironmentProvider();

    public static EnvironmentProvider getInstance() {
        return INSTANCE;
    }

    public JfmcFileSystem getJfmcFileSystem() {
        String home = System.getProperty(HOME_PROPERTY);
        return new JfmcFileSystem(home != null && !home.isBlank()
                ? Paths.get(home)
                : Paths.get(System.getProperty("java.io.tmpdir"), "jfmc"));
    }

    public SysConfig getSysConfig() {
        return SysConfig.INSTANCE;
    }

    @RequiredArgsConstructor(access = AccessLevel.PRIVATE)
    public static final class JfmcFileSystem {
        private final Path home;

        public Layout getLayout() {
            return new Layout(home);
        }
    }

    /**
     * The directories under the home: {@code var().work().temp(name)} is {@code <home>/var/work/temp/<name>}.
     */
    @RequiredArgsConstructor(access = AccessLevel.PRIVATE)
    public static final class Layout {
        private final Path home;

        public Var var() {
            return new Var(home.resolve("var"));
        }
    }

    @RequiredArgsConstructor(access = AccessLevel.PRIVATE)
    public static final class Var {
        private final Path dir;

        public Work work() {
            return new Work(dir.resolve("work"));
        }
    }

    @RequiredArgsConstructor(access = AccessLevel.PRIVATE)
    public static final class Work {
        private final Path dir;

        /**
         * The path only; the caller creates the directory.
         */
        public Path temp(String name) {
            return dir.resolve("temp").resolve(name);
        }
    }

    /**
     * System configuration read from the JVM's system properties.
     */
    @Slf4j
    @NoArgsConstructor(access = AccessLevel.PRIVATE)
    public static final class SysConfig {
        private static final SysConfig INSTANCE = new SysConfig();

        /**
         * The integer value of the key, or defaultValue when it is not set or not an integer.
         */
        public int getInt(String key, int defaultValue) {
            String value = System.getProperty(key);
            if (value == null || value.isBlank()) {
                return defaultValue;
            }
            try {
                return Integer.parseInt(value.trim());
            } catch (NumberFormatException e) {
                log.warn("System property {} is not an integer ({}), using {}", key, value, defaultValue);
                return defaultValue;
            }
        }
    }
}
