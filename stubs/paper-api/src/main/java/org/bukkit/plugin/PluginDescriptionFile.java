// Stand-in for the Paper API: a plug-in's plugin.yml (name, version, main class and commands).
package org.bukkit.plugin;

import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.Map;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;

public final class PluginDescriptionFile {
    private final String name;
    private final String version;
    private final String main;
    private final Map<String, Map<String, Object>> commands;

    public PluginDescriptionFile(String name, String version, String main) {
        this.name = name;
        this.version = version;
        this.main = main;
        this.commands = Map.of();
    }

    /** Reads plugin.yml; name, version and main are required. */
    public PluginDescriptionFile(Reader reader) throws InvalidDescriptionException {
        Map<?, ?> yaml;
        try {
            yaml = new Yaml(new SafeConstructor(new LoaderOptions())).load(reader) instanceof Map<?, ?> map ? map : null;
        } catch (YAMLException e) {
            throw new InvalidDescriptionException("Invalid plugin.yml", e);
        }
        if (yaml == null) {
            throw new InvalidDescriptionException("plugin.yml is not a map");
        }
        // Only presence is checked here; Paper's loader also rejects a name with characters other
        // than letters, digits, spaces, underscores, dots and hyphens, and a main class inside the
        // org.bukkit namespace.
        this.name = required(yaml, "name");
        this.version = required(yaml, "version");
        this.main = required(yaml, "main");
        Map<String, Map<String, Object>> parsed = new LinkedHashMap<>();
        if (yaml.get("commands") instanceof Map<?, ?> declared) {
            for (Map.Entry<?, ?> entry : declared.entrySet()) {
                Map<String, Object> properties = new LinkedHashMap<>();
                if (entry.getValue() instanceof Map<?, ?> values) {
                    values.forEach((key, value) -> properties.put(String.valueOf(key), value));
                }
                parsed.put(String.valueOf(entry.getKey()), properties);
            }
        }
        this.commands = parsed;
    }

    private static String required(Map<?, ?> yaml, String key) throws InvalidDescriptionException {
        Object value = yaml.get(key);
        if (value == null) {
            throw new InvalidDescriptionException(key + " is not defined");
        }
        return value.toString();
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getMain() {
        return main;
    }

    /** The declared commands, by name, each with its properties (description, usage, ...). */
    public Map<String, Map<String, Object>> getCommands() {
        return commands;
    }
}
