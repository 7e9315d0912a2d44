// Stand-in for NeoForge's mod container: loads a mod's configs and holds its extension points.
package net.neoforged.fml;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

public class ModContainer {
    private final String modId;
    private final Map<Class<?>, Object> extensions = new HashMap<>();

    public ModContainer(String modId) {
        this.modId = modId;
    }

    public String getModId() {
        return this.modId;
    }

    /** Loads config/{modId}-{type}.toml under the working directory: plain {@code key = value} lines. */
    public void registerConfig(ModConfig.Type type, ModConfigSpec spec) {
        // The file is read at once with java.util.Properties, so only flat key = value lines and #
        // comments are understood, and a missing file passes empty entries without creating one;
        // NeoForge parses real TOML and writes a file with defaults when there is none.
        Path file = Path.of("config", this.modId + "-" + type.name().toLowerCase(Locale.ROOT) + ".toml");
        Properties entries = new Properties();
        if (Files.exists(file)) {
            try (Reader in = Files.newBufferedReader(file)) {
                entries.load(in);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        spec.load(entries);
    }

    public <T> void registerExtensionPoint(Class<T> point, T extension) {
        this.extensions.put(point, extension);
    }

    public <T> Optional<T> getCustomExtension(Class<T> point) {
        return Optional.ofNullable(point.cast(this.extensions.get(point)));
    }
}
