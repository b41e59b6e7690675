package net.irisshaders.iris;

import net.irisshaders.iris.config.IrisConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the Iris shader mod (a renderer, not served here): holds its config and, on reload,
 * logs the shaderpack it would apply.
 */
public final class Iris {
    private static final Logger LOGGER = LoggerFactory.getLogger("iris");
    private static final IrisConfig CONFIG = new IrisConfig();

    private Iris() {
    }

    public static IrisConfig getIrisConfig() {
        return CONFIG;
    }

    public static void reload() {
        LOGGER.info("Reloading: shaderpack '{}', shaders enabled: {}", CONFIG.getShaderPackName(), CONFIG.areShadersEnabled());
    }
}
