/*
 * Stand-in for Bukkit's ConfigurationSection: nested maps read and written through dotted paths
 * such as "shops.ores.coal". A value missing here is read from the defaults, where there are any.
 */
package org.bukkit.configuration;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class ConfigurationSection {
    protected final Map<String, Object> map;
    protected ConfigurationSection defaults;

    public ConfigurationSection(Map<String, Object> map) {
        this.map = map;
    }

    public Object get(String path) {
        return this.get(path, this.defaults == null ? null : this.defaults.get(path));
    }

    /** The value at path in this section alone, or def. */
    public Object get(String path, Object def) {
        Object value = this.map;
        for (String key : path.split("\\.")) {
            if (!(value instanceof Map)) {
                return def;
            }
            value = ((Map<?, ?>) value).get(key);
        }
        return value == null ? def : value;
    }

    public String getString(String path) {
        Object value = this.get(path);
        return value == null ? null : value.toString();
    }

    public String getString(String path, String def) {
        Object value = this.get(path, def);
        return value == null ? null : value.toString();
    }

    public boolean getBoolean(String path) {
        return Boolean.TRUE.equals(this.get(path));
    }

    public boolean getBoolean(String path, boolean def) {
        Object value = this.get(path, def);
        return value instanceof Boolean ? (Boolean) value : def;
    }

    /** The number at path, or 0. */
    public double getDouble(String path) {
        Object value = this.get(path);
        return value instanceof Number ? ((Number) value).doubleValue() : 0;
    }

    public boolean isString(String path) {
        return this.get(path) instanceof String;
    }

    public boolean isConfigurationSection(String path) {
        return this.get(path) instanceof Map;
    }

    @SuppressWarnings("unchecked")
    public ConfigurationSection getConfigurationSection(String path) {
        Object value = this.get(path);
        return value instanceof Map ? new ConfigurationSection((Map<String, Object>) value) : null;
    }

    /** The keys of this section; deep adds the paths of everything below, such as "ores.coal". */
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<String>();
        this.addKeys(this.map, "", deep, keys);
        return keys;
    }

    private void addKeys(Map<?, ?> section, String prefix, boolean deep, Set<String> keys) {
        for (Map.Entry<?, ?> entry : section.entrySet()) {
            keys.add(prefix + entry.getKey());
            if (deep && entry.getValue() instanceof Map) {
                this.addKeys((Map<?, ?>) entry.getValue(), prefix + entry.getKey() + ".", deep, keys);
            }
        }
    }

    /** Sets the value at path, making the sections on the way; null removes it. */
    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        String[] keys = path.split("\\.");
        Map<String, Object> section = this.map;
        for (int i = 0; i < keys.length - 1; i++) {
            Object next = section.get(keys[i]);
            if (!(next instanceof Map)) {
                next = new LinkedHashMap<String, Object>();
                section.put(keys[i], next);
            }
            section = (Map<String, Object>) next;
        }
        if (value == null) {
            section.remove(keys[keys.length - 1]);
        } else {
            section.put(keys[keys.length - 1], value);
        }
    }
}
