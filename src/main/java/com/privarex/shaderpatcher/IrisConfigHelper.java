package com.privarex.shaderpatcher;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes {@code iris.properties} to auto-enable the BTS-tuned shaderpack on game startup.
 *
 * <p>After writing, attempts to force Iris to re-read the config by calling
 * {@code Iris.getIrisConfig().load()} and {@code Iris.reload()} via reflection.
 * If Iris is not present, or if the reflection calls fail, the config file is
 * still written and will take effect on the next launch.</p>
 */
final class IrisConfigHelper {

    private static final Logger LOGGER = LoggerFactory.getLogger(BtsShaderPatcher.MOD_ID + "/IrisConfig");

    private IrisConfigHelper() {
    }

    // ------------------------------------------------------------------
    // Reflection cache — resolved once, reused across calls
    // ------------------------------------------------------------------

    private static boolean initialized = false;
    private static boolean irisPresent = false;
    private static Method getIrisConfigMethod;
    private static Method configLoadMethod;
    private static Method configSetShaderPackNameMethod;
    private static Method configSetShadersEnabledMethod;
    private static Method reloadMethod;

    private static void initialize() {
        // The flag is set before the lookups, so a failed lookup is not retried on later calls.
        if (initialized) {
            return;
        }
        initialized = true;

        try {
            // ClassNotFoundException here is taken to mean Iris is not loaded.
            Class<?> irisClass = Class.forName("net.irisshaders.iris.Iris");
            Class<?> irisConfigClass = Class.forName("net.irisshaders.iris.config.IrisConfig");

            getIrisConfigMethod = irisClass.getMethod("getIrisConfig");
            configLoadMethod = irisConfigClass.getMethod("load");
            configSetShaderPackNameMethod = irisConfigClass.getMethod("setShaderPackName", String.class);
            configSetShadersEnabledMethod = irisConfigClass.getMethod("setShadersEnabled", boolean.class);
            reloadMethod = irisClass.getMethod("reload");

            // Only set when all five methods resolved; after a partial failure some Method fields
            // may be non-null but are never used.
            irisPresent = true;
            LOGGER.info("Iris detected — will force config re-read and reload.");
        } catch (ClassNotFoundException e) {
            // Iris not loaded — will apply on next launch
            LOGGER.info("Iris not detected — config will be written for next launch.");
        } catch (NoSuchMethodException e) {
            LOGGER.warn("Iris detected but internal API methods not found — config will be written "
                    + "for next launch. Iris version may be incompatible.", e);
        }
    }

    /**
     * Writes {@code iris.properties} in the given game directory with the BTS-tuned shaderpack
     * active and shaders enabled. Then attempts to force Iris to re-read the config and reload.
     *
     * @param gameDir     The Minecraft game directory (parent of {@code config/}).
     * @param shaderpackName The patched shaderpack name (with BTS-Tuned suffix).
     * @return {@code true} if the properties file was written successfully.
     */
    static boolean writeIrisConfig(Path gameDir, String shaderpackName) {
        initialize();

        try {
            Path configDir = gameDir.resolve("config");
            Path irisProps = configDir.resolve("iris.properties");
            Properties props = new Properties();

            // Existing settings are loaded first so every other Iris key survives; only shaderPack
            // and enableShaders are overwritten.
            if (Files.isRegularFile(irisProps)) {
                try (InputStream in = Files.newInputStream(irisProps)) {
                    props.load(in);
                }
            }

            String oldName = props.getProperty("shaderPack");
            String oldEnabled = props.getProperty("enableShaders");

            props.setProperty("shaderPack", shaderpackName);
            props.setProperty("enableShaders", "true");

            // This needs config/ to exist; if it does not, the write throws and the method returns
            // false.
            try (OutputStream out = Files.newOutputStream(irisProps)) {
                // store rewrites the whole file with its own escaping, so earlier comments and key
                // order are not kept.
                props.store(out,
                        "This file stores configuration options for Iris, such as the currently active shaderpack");
            }

            LOGGER.info("iris.properties written: shaderPackName='{}' (was '{}'), enableShaders='true' (was '{}')",
                    shaderpackName, oldName, oldEnabled);

            // The return value only reports that the file was written; any reload outcome below
            // still returns true.
            if (!irisPresent) {
                LOGGER.info("Iris not available — changes will take effect on next launch.");
                return true;
            }

            // Force Iris to re-read the config and reload shaders
            Object irisConfig = getIrisConfigMethod.invoke(null);
            if (irisConfig == null) {
                LOGGER.warn("Iris.getIrisConfig() returned null — skipping reload.");
                return true;
            }

            // Step 1: Ask IrisConfig to re-read from iris.properties
            try {
                // load() re-reads the file just written; the setters are only a fallback when it
                // throws.
                configLoadMethod.invoke(irisConfig);
                LOGGER.info("IrisConfig.load() completed — in-memory config re-read from disk.");
            } catch (Exception e) {
                LOGGER.warn("IrisConfig.load() failed — trying in-memory setters as fallback.", e);
                try {
                    configSetShaderPackNameMethod.invoke(irisConfig, shaderpackName);
                    configSetShadersEnabledMethod.invoke(irisConfig, true);
                    LOGGER.info("In-memory config set via setters (fallback).");
                } catch (Exception e2) {
                    LOGGER.warn("In-memory config setters also failed — changes will take effect on next launch.", e2);
                    // Still true because the file on disk was written and applies on the next
                    // launch.
                    return true;
                }
            }

            // Step 2: Trigger Iris to reload shaders with the new config
            try {
                LOGGER.info("Triggering Iris.reload() to apply changes on this launch.");
                // Only reached once the in-memory config holds the new pack, so reload picks it
                // up.
                reloadMethod.invoke(null);
                LOGGER.info("Iris.reload() completed — shaderpack should be active.");
            } catch (Exception e) {
                LOGGER.warn("Iris.reload() failed — changes will take effect on next launch.", e);
            }

            return true;
        } catch (Exception e) {
            LOGGER.error("Failed to write iris.properties or reload Iris", e);
            return false;
        }
    }
}
