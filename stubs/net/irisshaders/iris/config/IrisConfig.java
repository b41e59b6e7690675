package net.irisshaders.iris.config;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.neoforged.fml.loading.FMLPaths;

/**
 * Stand-in for Iris's {@code IrisConfig} (the Iris renderer is not served here): the shaderpack
 * and shaders switch, read from {@code config/iris.properties} in the game folder.
 */
public class IrisConfig {
    private String shaderPackName;
    private boolean enableShaders;

    public void load() throws IOException {
        Properties props = new Properties();
        try (InputStream in = Files.newInputStream(FMLPaths.GAMEDIR.get().resolve("config").resolve("iris.properties"))) {
            props.load(in);
        }
        shaderPackName = props.getProperty("shaderPack");
        enableShaders = Boolean.parseBoolean(props.getProperty("enableShaders"));
    }

    public String getShaderPackName() {
        return shaderPackName;
    }

    public void setShaderPackName(String name) {
        shaderPackName = name;
    }

    public boolean areShadersEnabled() {
        return enableShaders;
    }

    public void setShadersEnabled(boolean enabled) {
        enableShaders = enabled;
    }
}
