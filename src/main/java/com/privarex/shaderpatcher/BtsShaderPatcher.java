/*
 * Client-only mod entry point: once common setup runs, it looks in the game's shaderpacks
 * directory for each listed source zip and extracts and patches each one into a sibling directory
 * named with the suffix. Only if at least one patch succeeds does it write iris.properties to
 * select the first patched directory it finds. The AutoEnableMarker file limits that selection to
 * one run, and a patched directory is rebuilt only when its source zip's modification time is
 * newer than the copy's. Failures are logged rather than propagated.
 */
package com.privarex.shaderpatcher;

import java.nio.file.Files;
import java.nio.file.Path;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLPaths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * NeoForge client-side mod. During common setup, patches Sildur's Enhanced
 * Default v1.19 (Fancy or Fast) shaderpack — if found in {@code shaderpacks/} —
 * so the sky gradient blends to fogColor around sundown, then auto-enables the
 * BTS-tuned copy once (tracked by a marker file).
 */
@Mod(value = BtsShaderPatcher.MOD_ID, dist = Dist.CLIENT)
public final class BtsShaderPatcher {

    public static final String MOD_ID = "bts_shader_patcher";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    public static final String TARGET_SHADER_FILE = "shaders/gbuffers_skybasic.fsh";
    /**
     * The order matters because tryAutoEnable picks the first entry whose patched directory
     * exists. Each name must end in .zip, since its last four characters are cut off to build the
     * patched name.
     */
    public static final String[] SOURCE_SHADERPACK_NAMES = {
            "Sildur's Enhanced Default v1.19 Fancy.zip",
            "Sildur's Enhanced Default v1.19 Fast.zip",
    };
    /**
     * Appended to the zip name without .zip, so "Pack.zip" becomes the directory "Pack
     * (BTS-Tuned)".
     */
    public static final String PATCHED_NAME_SUFFIX = " (BTS-Tuned)";

    public BtsShaderPatcher(IEventBus modBus) {
        modBus.addListener(FMLCommonSetupEvent.class, event -> {
            // enqueueWork schedules runPatch as deferred setup work instead of running it inside
            // the listener, and runPatch catches every Exception so a failure is only logged.
            event.enqueueWork(this::runPatch);
        });
        LOGGER.info("BTS Patches loaded. Will patch Sildur's shaderpack(s) during game startup.");
    }

    private void runPatch() {
        try {
            runPatchInternal();
        } catch (Exception e) {
            LOGGER.error("BTS Patches failed to patch Sildur's shaderpack(s)", e);
        }
    }

    private void runPatchInternal() throws Exception {
        Path gameDir = FMLPaths.GAMEDIR.get();
        Path shaderpacksDir = gameDir.resolve("shaderpacks");

        if (!Files.isDirectory(shaderpacksDir)) {
            LOGGER.warn("shaderpacks/ directory not found at {}. Please install Sildur's Enhanced "
                    + "Default v1.19 (Fancy or Fast) first.", shaderpacksDir);
            return;
        }

        // anyFound separates "nothing installed" from "installed but every patch failed", which
        // log different messages, while only anySucceeded gates auto-enable.
        boolean anyFound = false;
        boolean anySucceeded = false;
        for (String sourceName : SOURCE_SHADERPACK_NAMES) {
            Path sourceZip = shaderpacksDir.resolve(sourceName);
            if (!Files.isRegularFile(sourceZip)) {
                continue;
            }
            anyFound = true;
            // An existing up-to-date copy counts as success, so auto-enable still runs on later
            // launches until the marker exists.
            if (patchOne(sourceZip, shaderpacksDir)) {
                anySucceeded = true;
            }
        }

        if (!anyFound) {
            LOGGER.warn("No Sildur's Enhanced Default v1.19 shaderpacks found in shaderpacks/. "
                    + "Please download the Fancy or Fast version from https://sildurs-shaders.github.io/ "
                    + "and place it in the shaderpacks/ folder. The BTS-tuned shaderpack will be "
                    + "created automatically on next launch.");
            return;
        }

        if (!anySucceeded) {
            // All shaderpacks failed to patch — do NOT attempt auto-enable
            LOGGER.error("All shaderpack patching attempts failed — skipping auto-enable.");
            return;
        }

        tryAutoEnable(shaderpacksDir);
    }

    private void tryAutoEnable(Path shaderpacksDir) {
        if (AutoEnableMarker.exists(shaderpacksDir)) {
            LOGGER.debug("Auto-enable marker exists — skipping.");
            return;
        }

        // Prefer the first patched shaderpack that exists
        String patchedNameToEnable = null;
        // Chooses by directory existence instead of reusing patchOne's results, so a patched
        // directory whose source zip is no longer present can still be selected.
        for (String sourceName : SOURCE_SHADERPACK_NAMES) {
            String baseName = sourceName.substring(0, sourceName.length() - ".zip".length());
            String patchedName = baseName + PATCHED_NAME_SUFFIX;
            if (Files.isDirectory(shaderpacksDir.resolve(patchedName))) {
                patchedNameToEnable = patchedName;
                break;
            }
        }

        if (patchedNameToEnable == null) {
            LOGGER.warn("No BTS-tuned shaderpack found — skipping auto-enable.");
            return;
        }

        // shaderpacks was resolved directly under the game directory, so its parent is the
        // directory that iris.properties is written under.
        Path gameDir = shaderpacksDir.getParent();
        LOGGER.info("Auto-enabling BTS-tuned shaderpack by writing iris.properties: '{}'", patchedNameToEnable);
        boolean success = IrisConfigHelper.writeIrisConfig(gameDir, patchedNameToEnable);
        if (success) {
            LOGGER.info("iris.properties written. The BTS-tuned shaderpack will be active on this "
                    + "launch (or next launch if Iris already read the config).");
        } else {
            LOGGER.warn("Failed to write iris.properties — please select '{}' manually in Iris's "
                    + "shader menu.", patchedNameToEnable);
        }
        // The marker is written even when writing the config failed, so auto-enable is attempted
        // only once; deleting the marker makes it run again.
        AutoEnableMarker.create(shaderpacksDir);
    }

    private boolean patchOne(Path sourceZip, Path shaderpacksDir) {
        String sourceName = sourceZip.getFileName().toString();
        String baseName = sourceName.substring(0, sourceName.length() - ".zip".length());
        String patchedName = baseName + PATCHED_NAME_SUFFIX;
        Path patchedDir = shaderpacksDir.resolve(patchedName);

        // Skip if already patched and source hasn't changed
        if (Files.isDirectory(patchedDir)) {
            long sourceMtime;
            long patchedMtime;
            try {
                sourceMtime = Files.getLastModifiedTime(sourceZip).toMillis();
                patchedMtime = Files.getLastModifiedTime(patchedDir).toMillis();
            } catch (Exception e) {
                LOGGER.warn("Failed to stat shaderpacks for mtime comparison — re-patching to be safe.", e);
                // When either timestamp cannot be read, 0 for the source and -1 for the copy make
                // the copy look older, so the pack is rebuilt.
                sourceMtime = 0L;
                patchedMtime = -1L;
            }
            // Equal times count as current: a zip at 1000 ms and a copy at 1000 ms skips the
            // patch, while a copy at 999 ms is patched again.
            if (patchedMtime >= sourceMtime) {
                LOGGER.info("BTS-tuned shaderpack already exists and is up-to-date: {}", patchedName);
                return true;
            }
            LOGGER.info("Source '{}' is newer than the BTS-tuned copy — re-patching.", sourceName);
        }

        try {
            LOGGER.info("Patching '{}' -> '{}/'", sourceName, patchedName);
            // Returns false when the expected shader text is missing; a missing target entry or an
            // I/O error throws instead and is caught below.
            boolean success = ShaderpackPatcher.patchShaderpack(sourceZip, patchedDir, TARGET_SHADER_FILE);
            if (success) {
                LOGGER.info("Done. Select '{}' in Iris's shader menu to use the BTS-tuned shaderpack.", patchedName);
            }
            return success;
        } catch (Exception e) {
            LOGGER.error("Failed to patch shaderpack '{}'", sourceName, e);
            return false;
        }
    }
}
