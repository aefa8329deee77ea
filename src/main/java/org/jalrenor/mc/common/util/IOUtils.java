package org.jalrenor.mc.common.util;

import java.io.IOException;
import java.io.InputStream;

import lombok.experimental.UtilityClass;

@UtilityClass
public class IOUtils {

    /**
     * Reads the stream to its end; the stream is left open for its owner to close.
     */
    public static byte[] readBytes(InputStream inputStream) throws IOException {
        return inputStream.readAllBytes();
    }
}
