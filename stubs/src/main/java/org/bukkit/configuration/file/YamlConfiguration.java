// Stand-in for the Bukkit server API: a configuration read from and written to a YAML file with snakeyaml.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {

    /** A missing or unreadable file gives an empty configuration. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try (Reader reader = Files.newBufferedReader(file.toPath())) {
            if (new Yaml().load(reader) instanceof Map<?, ?> map) {
                config.setAll("", map);
            }
        } catch (NoSuchFileException e) {
            // A missing file is an empty configuration.
        } catch (Exception e) {
            Bukkit.getLogger().log(Level.WARNING, "Cannot load " + file, e);
        }
        return config;
    }

    /** Keys are read as paths, so a key such as 1.2.3.4 becomes nested sections. */
    private void setAll(String prefix, Map<?, ?> map) {
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            String path = prefix + entry.getKey();
            if (entry.getValue() instanceof Map<?, ?> section) {
                set(path, new LinkedHashMap<String, Object>());
                setAll(path + ".", section);
            } else {
                set(path, entry.getValue());
            }
        }
    }

    public void save(File file) throws IOException {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        // No parent folders are made here, unlike Bukkit, which creates them before writing.
        Files.writeString(file.toPath(), new Yaml(options).dump(root));
    }
}
