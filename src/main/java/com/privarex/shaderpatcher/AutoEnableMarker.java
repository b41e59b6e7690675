/*
 * Records, with a marker file in the shaderpacks directory, that auto-enable has already run.
 * exists checks for that file, and create makes the directory if needed and writes a short note,
 * logging a warning instead of throwing if either step fails.
 */
package com.privarex.shaderpatcher;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Handles the {@code .bts_auto_enabled} marker file in the shaderpacks directory.
 */
final class AutoEnableMarker {
    private static final String MARKER_FILENAME = ".bts_auto_enabled";

    private AutoEnableMarker() {
    }

    static boolean exists(Path shaderpacksDir) {
        // A directory with the marker's name does not count, because only a regular file passes
        // this check.
        return Files.isRegularFile(shaderpacksDir.resolve(MARKER_FILENAME));
    }

    static void create(Path shaderpacksDir) {
        try {
            Files.createDirectories(shaderpacksDir);
            Files.writeString(
                    shaderpacksDir.resolve(MARKER_FILENAME),
                    "This file marks that BTS Patches has already auto-enabled the BTS-tuned shaderpack. "
                            + "Delete this file to re-trigger auto-enable on next launch.\n"
            );
        } catch (Exception e) {
            BtsShaderPatcher.LOGGER.warn("Failed to create auto-enable marker file", e);
        }
    }
}
