/* Stand-in for Bukkit's YamlConfiguration: a FileConfiguration read and written with SnakeYAML. */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {

    @Override
    public void load(Reader reader) throws IOException {
        this.map.clear();
        Object data = new Yaml().load(reader);
        // A document whose top level is not a map leaves this configuration empty, where Bukkit
        // throws InvalidConfigurationException.
        if (data instanceof Map) {
            this.map.putAll(withStringKeys((Map<?, ?>) data));
        }
    }

    private static Map<String, Object> withStringKeys(Map<?, ?> data) {
        Map<String, Object> copy = new LinkedHashMap<String, Object>();
        for (Map.Entry<?, ?> entry : data.entrySet()) {
            Object value = entry.getValue();
            copy.put(String.valueOf(entry.getKey()), value instanceof Map ? withStringKeys((Map<?, ?>) value) : value);
        }
        return copy;
    }

    @Override
    public void save(File file) throws IOException {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        try (Writer writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            new Yaml(options).dump(this.map, writer);
        }
    }
}
