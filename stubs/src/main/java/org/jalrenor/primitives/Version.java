/*
 * Stand-in for the platform's primitives library, which no public registry serves: only the
 * members this project calls, written from their callers.
 */
package org.jalrenor.primitives;

import java.util.Arrays;

import lombok.EqualsAndHashCode;

/**
 * A dotted version such as "7.41.4", ordered by its numeric parts; a missing part counts as 0 and
 * any text after the numbers (such as "-rc1") is ignored when ordering.
 */
@EqualsAndHashCode(of = "parts")
public final class Version implements Comparable<Version> {

    private final String value;
    private final int[] parts;

    public Version(String value) {
        this.value = value;
        String numeric = value.trim().split("[^0-9.]", 2)[0];
        if (numeric.isEmpty() || numeric.startsWith(".")) {
            throw new IllegalArgumentException("Not a version: " + value);
        }
        this.parts = Arrays.stream(numeric.split("\\.")).mapToInt(Integer::parseInt).toArray();
    }

    @Override
    public int compareTo(Version other) {
        for (int i = 0; i < Math.max(parts.length, other.parts.length); i++) {
            int compared = Integer.compare(part(i), other.part(i));
            if (compared != 0) {
                return compared;
            }
        }
        return 0;
    }

    private int part(int index) {
        return index < parts.length ? parts[index] : 0;
    }

    @Override
    public String toString() {
        return value;
    }
}
