package net.neoforged.api.distmarker;

/**
 * Stand-in for NeoForge's {@code Dist}, the physical side a mod runs on (the loader is not served here).
 */
public enum Dist {
    /**
     * Only CLIENT exists in this stub; NeoForge also has DEDICATED_SERVER.
     */
    CLIENT
}
