package net.neoforged.fml.loading;

import java.nio.file.Path;

/**
 * Stand-in for NeoForge's {@code FMLPaths}: the game folder that the launch set (the loader is not served here).
 */
public enum FMLPaths {
    GAMEDIR;

    private Path path;

    public Path get() {
        return path;
    }

    static void setGameDir(Path gameDir) {
        GAMEDIR.path = gameDir;
    }
}
