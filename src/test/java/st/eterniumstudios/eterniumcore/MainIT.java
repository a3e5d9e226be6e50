/*
 * Each test copies the jar Main was loaded from into a fresh plugins folder and starts
 * StandInServer over it one or more times. Between starts the tests edit the data folder's files
 * as an owner would. They then assert a first-start copy, a merge that keeps owner edits, restores
 * removed keys in place and is stable when repeated, and a failure that is logged rather than
 * thrown.
 */
package st.eterniumstudios.eterniumcore;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.plugin.java.StandInServer;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Starts the built plugin jar as a server does, from a temporary plugins folder. */
class MainIT {

    @TempDir
    Path plugins;
    Path config;

    @BeforeEach
    void copyBuiltJar() throws Exception {
        Path jar = Path.of(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Files.copy(jar, plugins.resolve("EterniumCore.jar"));
        // StandInServer names the data folder after plugin.yml's name, so this path assumes that
        // name is EterniumCore.
        config = plugins.resolve("EterniumCore/config.yml");
    }

    private void start() throws Exception {
        // Each call builds a new class loader and calls onEnable again over the same data folder,
        // as a restart would.
        StandInServer.main(new String[] {plugins.toString()});
    }

    @Test
    void firstStartCopiesTheBundledConfig() throws Exception {
        start();
        try (InputStream bundled = Main.class.getResourceAsStream("/config.yml")) {
            assertArrayEquals(bundled.readAllBytes(), Files.readAllBytes(config));
        }
        // plugin.yml is also in the jar but must not be copied out.
        assertFalse(Files.exists(plugins.resolve("EterniumCore/plugin.yml")));
    }

    @Test
    void laterStartKeepsTheOwnersValuesAndAddsWhatIsMissing() throws Exception {
        start();
        List<String> lines = Files.readAllLines(config);
        // Assumes the bundled config has debug: false right under a comment line, and a language:
        // es line; without them a later line throws.
        int debug = lines.indexOf("debug: false");
        String debugComment = lines.get(debug - 1);
        // With debug: false at index k, this clears indices k-1 and k, its comment and itself.
        lines.subList(debug - 1, debug + 1).clear();
        lines.set(lines.indexOf("language: es"), "language: en");
        lines.add("motd: hola");
        Files.write(config, lines);

        start();
        List<String> merged = Files.readAllLines(config);
        assertTrue(merged.contains("language: en"));
        assertFalse(merged.contains("language: es"));
        // The restored key must return right under its own comment, and that comment must not be
        // duplicated.
        assertEquals(merged.indexOf(debugComment) + 1, merged.indexOf("debug: false"));
        assertEquals(merged.indexOf(debugComment), merged.lastIndexOf(debugComment));
        assertEquals("motd: hola", merged.get(merged.size() - 1));

        // Once merged, a further start must change no byte.
        byte[] once = Files.readAllBytes(config);
        start();
        assertArrayEquals(once, Files.readAllBytes(config));
    }

    @Test
    void laterStartKeepsSectionsAndListsInPlace() throws Exception {
        List<String> bundled = List.of("database:", "  host: localhost", "  port: 3306", "worlds:", "  - world",
                "blocked:", "  - tnt", "redis:", "  host: localhost", "  port: 6379");
        // The zip file system adds the entry at the jar's root, where getResource looks; closing
        // it stores the change before start.
        try (FileSystem jar = FileSystems.newFileSystem(plugins.resolve("EterniumCore.jar"))) {
            Files.write(jar.getPath("secciones.yml"), bundled);
        }
        Path file = plugins.resolve("EterniumCore/secciones.yml");
        start();
        List<String> owners = List.of("database:", "  host: db.example", "  port: 3306", "worlds:", "  - lobby",
                "redis:", "  host: localhost", "  port: 6379");
        Files.write(file, owners);

        start();
        // Owner values win, and the missing blocked section returns between worlds and redis,
        // where the bundle has it.
        assertEquals(List.of("database:", "  host: db.example", "  port: 3306", "worlds:", "  - lobby",
                "blocked:", "  - tnt", "redis:", "  host: localhost", "  port: 6379"), Files.readAllLines(file));
    }

    @Test
    void aFolderInPlaceOfTheConfigIsLoggedNotThrown() throws Exception {
        Files.createDirectories(config);
        List<LogRecord> records = new ArrayList<>();
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                records.add(record);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        // StandInServer passes Logger.getLogger with the plugin's name, so this is the logger the
        // plugin gets.
        Logger logger = Logger.getLogger("EterniumCore");
        logger.addHandler(handler);
        try {
            start();
        } finally {
            logger.removeHandler(handler);
        }
        assertTrue(records.stream().anyMatch(r -> r.getLevel() == Level.SEVERE
                && r.getMessage().contains("config.yml")));
    }
}
