/* Stand-in for Bukkit's PluginDescriptionFile: name, main class, version and commands from plugin.yml. */
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.yaml.snakeyaml.Yaml;

public class PluginDescriptionFile {
    private final String name;
    private final String main;
    private final String version;
    private final Set<String> commands = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);

    public PluginDescriptionFile(InputStream stream) {
        Map<?, ?> data = new Yaml().load(stream);
        // A missing field becomes the text "null", where Bukkit rejects a description lacking
        // name, main or version with InvalidDescriptionException.
        this.name = String.valueOf(data.get("name"));
        this.main = String.valueOf(data.get("main"));
        this.version = String.valueOf(data.get("version"));
        if (data.get("commands") instanceof Map) {
            for (Object command : ((Map<?, ?>) data.get("commands")).keySet()) {
                this.commands.add(String.valueOf(command));
            }
        }
    }

    public String getName() {
        return this.name;
    }

    public String getMain() {
        return this.main;
    }

    public String getVersion() {
        return this.version;
    }

    /** The command names, matched ignoring case. */
    public Set<String> getCommands() {
        return this.commands;
    }
}
