/*
 * Runs the patcher mod end to end through the launcher entry point, each time on a temporary game
 * folder that holds shaderpack zips built here, then checks the files the mod leaves. Helpers
 * build the folder and zips, and write or read config/iris.properties. The tests require a
 * "(BTS-Tuned)" folder beside each accepted zip, with its sky shader rewritten using LF line
 * endings. They also require patching again only when the zip is newer, no output for missing or
 * rejected packs, and an Iris auto-enable that runs once, guarded by a marker file.
 */
package com.privarex.shaderpatcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.neoforged.fml.loading.ClientLauncher;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Launches the mod as the loader does, on game folders holding shaderpack zips made here.
 */
class BtsShaderPatcherTest {

    private static final String FANCY = "Sildur's Enhanced Default v1.19 Fancy";
    private static final String FAST = "Sildur's Enhanced Default v1.19 Fast";
    private static final String SHADER = "shaders/gbuffers_skybasic.fsh";
    /**
     * The shader text is joined with CRLF so the tests can prove that the patched copy uses LF
     * only and that new lines land between the original ones.
     */
    private static final String SKYBASIC = String.join("\r\n",
            "uniform vec3 skyColor;",
            "varying vec4 glColor;",
            "",
            "vec3 calcSkyColor(vec3 pos) {",
            "\tfloat up = max(dot(pos, gbufferModelView[1].xyz), 0.0);",
            "\treturn mix(skyColor, fogColor, 0.025 / (up * up + 0.025));",
            "}",
            "");

    /**
     * JUnit gives each test method its own fresh directory, so game folders never carry over
     * between tests.
     */
    @TempDir
    Path tmp;

    @Test
    void patchesEachPackAtCommonSetup() throws Exception {
        Path game = game("game", FANCY, FAST);
        launch(game);
        for (String pack : new String[] {FANCY, FAST}) {
            Path copy = game.resolve("shaderpacks").resolve(pack + " (BTS-Tuned)");
            String shader = Files.readString(copy.resolve(SHADER));
            // The expected text uses plain \n because every \r must be gone from the copy.
            assertTrue(shader.contains("uniform vec3 skyColor;\nuniform vec3 sunPosition;\nvarying vec4 glColor;"));
            assertTrue(shader.contains("\treturn mix(vanillaGradient, fogColor, override);\n}"));
            assertFalse(shader.contains("\r"));
            // Entries other than the shader must be copied unchanged.
            assertEquals("other", Files.readString(copy.resolve("shaders.properties")));
        }
    }

    @Test
    void copyIsPatchedAgainOnlyWhenItsZipIsNewer() throws Exception {
        Path game = game("game", FANCY);
        launch(game);
        Path shader = game.resolve("shaderpacks/" + FANCY + " (BTS-Tuned)/" + SHADER);
        // A hand edit stands in for a copy that must not be overwritten while its zip is older.
        Files.writeString(shader, "edited");
        launch(game);
        assertEquals("edited", Files.readString(shader));

        Path zip = game.resolve("shaderpacks/" + FANCY + ".zip");
        // Setting the zip's modified time 60 seconds ahead makes it newer than the copy, so the
        // next launch must rewrite the shader; the returning sunPosition line shows it did.
        Files.setLastModifiedTime(zip, FileTime.fromMillis(System.currentTimeMillis() + 60_000));
        launch(game);
        assertTrue(Files.readString(shader).contains("sunPosition"));
    }

    @Test
    void missingFolderOrPackWritesNothing() throws Exception {
        // This folder is never created here, and the launcher only adds its config folder, so
        // neither shaderpacks nor iris.properties may appear.
        Path noFolder = tmp.resolve("noFolder");
        launch(noFolder);
        assertFalse(Files.exists(noFolder.resolve("shaderpacks")));
        assertFalse(Files.exists(noFolder.resolve("config/iris.properties")));

        // A game folder with no packs still gets an empty shaderpacks folder, which must stay
        // empty.
        Path noPack = game("noPack");
        launch(noPack);
        try (var files = Files.list(noPack.resolve("shaderpacks"))) {
            assertEquals(0, files.count());
        }
        assertFalse(Files.exists(noPack.resolve("config/iris.properties")));
    }

    @Test
    void rejectedPacksAreNotAutoEnabled() throws Exception {
        // There are three rejected cases: shader text without the expected lines, a zip without
        // the target shader, and an entry whose path climbs out of the copy folder.
        Path unknownText = tmp.resolve("unknownText");
        zip(unknownText.resolve("shaderpacks/" + FANCY + ".zip"), Map.of(SHADER, "void main() {}"));
        Path noTarget = tmp.resolve("noTarget");
        zip(noTarget.resolve("shaderpacks/" + FANCY + ".zip"), Map.of("shaders.properties", "other"));
        Path escaping = tmp.resolve("escaping");
        zip(escaping.resolve("shaderpacks/" + FANCY + ".zip"), Map.of(SHADER, SKYBASIC, "../../evil.txt", "x"));

        for (Path game : new Path[] {unknownText, noTarget, escaping}) {
            // Each folder is launched twice, so a pack rejected on the first run must not become
            // enabled on the second.
            launch(game);
            launch(game);
            assertFalse(Files.exists(game.resolve("config/iris.properties")), game.toString());
            assertFalse(Files.exists(game.resolve("shaderpacks/.bts_auto_enabled")), game.toString());
            assertFalse(Files.exists(game.resolve("shaderpacks/" + FANCY + " (BTS-Tuned)")), game.toString());
        }
        // "../../evil.txt" resolved under shaderpacks/<pack> (BTS-Tuned) would land at the game
        // folder root, so that is the path that must not exist.
        assertFalse(Files.exists(escaping.resolve("evil.txt")));
    }

    @Test
    void autoEnablesFancyCopyThroughIrisKeepingOtherKeys() throws Exception {
        Path game = game("game", FANCY, FAST);
        // A preexisting key must survive the mod's rewrite of the file.
        irisProperties(game, Map.of("maxShadowRenderDistance", "32"));
        launch(game);
        Properties props = irisProperties(game);
        // When both packs are present, the Fancy copy is the one chosen.
        assertEquals(FANCY + " (BTS-Tuned)", props.getProperty("shaderPack"));
        assertEquals("true", props.getProperty("enableShaders"));
        assertEquals("32", props.getProperty("maxShadowRenderDistance"));
        assertTrue(Files.isRegularFile(game.resolve("shaderpacks/.bts_auto_enabled")));
    }

    @Test
    void autoEnableNamesFastCopyAloneAndRunsOnlyOnce() throws Exception {
        Path fastOnly = game("fastOnly", FAST);
        launch(fastOnly);
        assertEquals(FAST + " (BTS-Tuned)", irisProperties(fastOnly).getProperty("shaderPack"));

        Path marked = game("marked", FANCY);
        // The marker file acts as an earlier auto-enable, so the whole config text must stay
        // byte-for-byte the same.
        Files.writeString(marked.resolve("shaderpacks/.bts_auto_enabled"), "");
        irisProperties(marked, Map.of("shaderPack", "Other"));
        String before = Files.readString(marked.resolve("config/iris.properties"));
        launch(marked);
        assertEquals(before, Files.readString(marked.resolve("config/iris.properties")));
    }

    /**
     * Each call runs a full launch: it sets the global game folder, constructs the mod on a new
     * bus and posts common setup.
     */
    private static void launch(Path game) throws Exception {
        ClientLauncher.main(new String[] {game.toString()});
    }

    private Path game(String name, String... packs) throws IOException {
        Path game = tmp.resolve(name);
        Files.createDirectories(game.resolve("shaderpacks"));
        for (String pack : packs) {
            // Every pack zip gets the same two entries, the CRLF sky shader and a
            // shaders.properties file.
            zip(game.resolve("shaderpacks/" + pack + ".zip"), Map.of(SHADER, SKYBASIC, "shaders.properties", "other"));
        }
        return game;
    }

    private static void zip(Path zip, Map<String, String> entries) throws IOException {
        Files.createDirectories(zip.getParent());
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            // The iteration order of Map.of is unspecified, so entry order inside the zip varies,
            // and no test relies on it.
            for (Map.Entry<String, String> entry : entries.entrySet()) {
                out.putNextEntry(new ZipEntry(entry.getKey()));
                out.write(entry.getValue().getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
    }

    private static void irisProperties(Path game, Map<String, String> values) throws IOException {
        Properties props = new Properties();
        props.putAll(values);
        Files.createDirectories(game.resolve("config"));
        try (OutputStream out = Files.newOutputStream(game.resolve("config/iris.properties"))) {
            // A null comment still makes store write a date comment line ahead of the keys.
            props.store(out, null);
        }
    }

    private static Properties irisProperties(Path game) throws IOException {
        Properties props = new Properties();
        try (InputStream in = Files.newInputStream(game.resolve("config/iris.properties"))) {
            props.load(in);
        }
        return props;
    }
}
