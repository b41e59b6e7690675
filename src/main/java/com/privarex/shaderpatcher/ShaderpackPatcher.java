package com.privarex.shaderpatcher;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Patches a Sildur's Enhanced Default v1.19 shaderpack zip to support BTS's
 * sundown {@code fogColor} effect on the skybasic sky gradient.
 *
 * <p>Extracts the shaderpack from the source zip, applies the string
 * replacements to {@code shaders/gbuffers_skybasic.fsh}, and writes the
 * patched pack to the destination directory.
 */
final class ShaderpackPatcher {

    /**
     * Matching runs after line endings are normalized to "\n", so these patterns use "\n" only;
     * the tab and spacing must match the file exactly.
     */
    private static final String FIND_UNIFORM =
            "uniform vec3 skyColor;\n" +
            "varying vec4 glColor;";
    private static final String REPLACE_UNIFORM =
            "uniform vec3 skyColor;\n" +
            "uniform vec3 sunPosition;\n" +
            "varying vec4 glColor;";

    private static final String FIND_FUNCTION =
            "vec3 calcSkyColor(vec3 pos) {\n" +
            "\tfloat up = max(dot(pos, gbufferModelView[1].xyz), 0.0);\n" +
            "\treturn mix(skyColor, fogColor, 0.025 / (up * up + 0.025));\n" +
            "}";
    /**
     * sunUp is the cosine between the sun direction and view-space up. t maps [-0.1, 0.3] onto [0,
     * 1], and override is one minus smoothstep. At sunUp 0.3 or more the vanilla gradient is kept.
     * At -0.1 or less the sky is pure fogColor. At 0.1, t is 0.5, smoothstep is 0.5, and override
     * is 0.5.
     */
    private static final String REPLACE_FUNCTION =
            "vec3 calcSkyColor(vec3 pos) {\n" +
            "\tfloat up = max(dot(pos, gbufferModelView[1].xyz), 0.0);\n" +
            "\tvec3 vanillaGradient = mix(skyColor, fogColor, 0.025 / (up * up + 0.025));\n" +
            "\tfloat sunUp = dot(normalize(sunPosition), gbufferModelView[1].xyz);\n" +
            "\tfloat t = clamp((sunUp - (-0.1)) / (0.3 - (-0.1)), 0.0, 1.0);\n" +
            "\tfloat override = 1.0 - t * t * (3.0 - 2.0 * t);\n" +
            "\treturn mix(vanillaGradient, fogColor, override);\n" +
            "}";

    private ShaderpackPatcher() {
    }

    /**
     * Extracts a shaderpack zip to a directory and patches the target shader
     * file. The destination directory is deleted first (if it exists) to
     * ensure idempotency.
     *
     * @param sourceZip  The Sildur's shaderpack zip file.
     * @param destDir    The destination directory in {@code shaderpacks/}.
     * @param targetEntry The zip entry path within the shaderpack to patch
     *                    (e.g. {@code "shaders/gbuffers_skybasic.fsh"}).
     * @return {@code true} if patching succeeded, {@code false} if the
     *         expected patterns were not found.
     */
    static boolean patchShaderpack(Path sourceZip, Path destDir, String targetEntry) throws IOException {
        // Verify the target entry exists in the source zip before doing anything
        boolean targetExists = false;
        // The entry check happens before the existing destination is deleted, so an unexpected zip
        // leaves any previous patched copy untouched.
        try (ZipFile zf = new ZipFile(sourceZip.toFile())) {
            targetExists = zf.getEntry(targetEntry) != null;
        }
        if (!targetExists) {
            throw new IllegalStateException("Target entry '" + targetEntry + "' not found in source shaderpack "
                    + sourceZip.getFileName()
                    + " — is this really Sildur's Enhanced Default v1.19?");
        }

        // Delete any existing destination dir (idempotent)
        if (Files.exists(destDir)) {
            // Any edits inside the patched directory are lost here.
            deleteRecursively(destDir);
        }
        Files.createDirectories(destDir);

        // Extract all entries
        try (ZipFile zf = new ZipFile(sourceZip.toFile())) {
            Enumeration<? extends ZipEntry> entries = zf.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (entry.isDirectory()) {
                    // normalize() collapses ".." segments, so the prefix check rejects entries
                    // that would land outside destDir.
                    Path outDir = destDir.resolve(entry.getName()).normalize();
                    // Guard against zip-slip / path traversal
                    if (!outDir.startsWith(destDir)) {
                        throw new IOException("Refusing to extract entry outside destination: " + entry.getName());
                    }
                    Files.createDirectories(outDir);
                    continue;
                }

                Path outFile = destDir.resolve(entry.getName()).normalize();
                // Guard against zip-slip / path traversal
                if (!outFile.startsWith(destDir)) {
                    throw new IOException("Refusing to extract entry outside destination: " + entry.getName());
                }

                // Zips may omit directory entries, so parent directories are created for each
                // file.
                Files.createDirectories(outFile.getParent());
                try (InputStream in = zf.getInputStream(entry)) {
                    Files.copy(in, outFile, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        } catch (IOException | RuntimeException e) {
            // Any extraction failure removes the partial directory so it is not mistaken for a
            // finished patch on the next launch.
            deleteRecursively(destDir);
            throw e;
        }

        // Patch the target file
        Path targetFile = destDir.resolve(targetEntry);
        // Decoded and re-encoded as UTF-8; CRLF or CR endings anywhere in the file are written
        // back as LF.
        byte[] fileBytes = Files.readAllBytes(targetFile);
        String content = new String(fileBytes, StandardCharsets.UTF_8);

        // Normalize line endings for matching
        content = content.replace("\r\n", "\n").replace("\r", "\n");

        if (!content.contains(FIND_UNIFORM)) {
            BtsShaderPatcher.LOGGER.error("Could not find the expected uniform declaration pattern in {}. "
                    + "The shaderpack may be a different version than expected.", targetEntry);
            // The directory is deleted so the mtime check will not treat an unpatched copy as up
            // to date.
            deleteRecursively(destDir);
            return false;
        }
        // replace changes every occurrence, not just the first.
        content = content.replace(FIND_UNIFORM, REPLACE_UNIFORM);

        if (!content.contains(FIND_FUNCTION)) {
            BtsShaderPatcher.LOGGER.error("Could not find the expected calcSkyColor() function in {}. "
                    + "The shaderpack may be a different version than expected.", targetEntry);
            deleteRecursively(destDir);
            return false;
        }
        content = content.replace(FIND_FUNCTION, REPLACE_FUNCTION);

        // Only the target file is rewritten; all other entries stay byte-for-byte copies.
        Files.write(targetFile, content.getBytes(StandardCharsets.UTF_8));
        return true;
    }

    /**
     * Recursively deletes a directory tree. Idempotent — does nothing if the
     * directory does not exist.
     */
    private static void deleteRecursively(Path dir) throws IOException {
        if (!Files.exists(dir)) {
            return;
        }
        try (Stream<Path> stream = Files.walk(dir)) {
            // Sort reverse so children are deleted before parents.
            List<Path> sorted = stream.sorted(Comparator.reverseOrder()).toList();
            for (Path p : sorted) {
                try {
                    // deleteIfExists tolerates entries that vanish during the walk.
                    Files.deleteIfExists(p);
                } catch (IOException e) {
                    throw new IOException("Failed to delete " + p + " while cleaning up " + dir, e);
                }
            }
        }
    }
}
