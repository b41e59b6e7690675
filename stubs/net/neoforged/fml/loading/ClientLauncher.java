package net.neoforged.fml.loading;

import java.nio.file.Files;
import java.nio.file.Path;

import com.privarex.shaderpatcher.BtsShaderPatcher;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;

/**
 * Stand-in for the NeoForge loader's part of a client launch: sets the game folder, constructs
 * the mod with its mod bus and posts common setup. Usage: {@code ClientLauncher <game folder>}.
 */
public final class ClientLauncher {

    private ClientLauncher() {
    }

    public static void main(String[] args) throws Exception {
        Path gameDir = Path.of(args[0]).toAbsolutePath().normalize();
        FMLPaths.setGameDir(gameDir);
        Files.createDirectories(gameDir.resolve("config"));
        IEventBus modBus = BusBuilder.builder().build();
        new BtsShaderPatcher(modBus);
        modBus.post(new FMLCommonSetupEvent());
    }
}
