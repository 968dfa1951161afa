/*
 * Unlike Bukkit's sections, getKeys ignores its deep flag, listing only top-level keys, and always
 * adds the defaults' keys rather than only with copyDefaults on; getStringList turns every element
 * into text with String.valueOf instead of keeping only strings and primitives.
 */
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the Bukkit API's configuration section: nested YAML maps read by dotted,
 * case-sensitive paths, falling back to a section of defaults for what they lack.
 */
@SuppressWarnings("unchecked")
public class ConfigurationSection {

	protected final Map<String, Object> map;
	protected final ConfigurationSection defaults;

	public ConfigurationSection(Map<String, Object> map, ConfigurationSection defaults) {
		this.map = map;
		this.defaults = defaults;
	}

	public Object get(String path) {
		String[] keys = path.split("\\.", 2);
		if (keys.length > 1) {
			ConfigurationSection section = getConfigurationSection(keys[0]);
			return section == null ? null : section.get(keys[1]);
		}
		Object value = map.get(path);
		return value == null && defaults != null ? defaults.get(path) : value;
	}

	public ConfigurationSection getConfigurationSection(String path) {
		String[] keys = path.split("\\.", 2);
		Object value = map.get(keys[0]);
		ConfigurationSection defaultSection = defaults == null ? null : defaults.getConfigurationSection(keys[0]);
		ConfigurationSection section = value instanceof Map ? new ConfigurationSection((Map<String, Object>) value, defaultSection) : value == null ? defaultSection : null;
		return keys.length > 1 && section != null ? section.getConfigurationSection(keys[1]) : section;
	}

	public void set(String path, Object value) {
		String[] keys = path.split("\\.", 2);
		if (keys.length > 1) {
			// Missing sections on the way are created
			Object child = map.get(keys[0]);
			if (!(child instanceof Map)) {
				child = new LinkedHashMap<String, Object>();
				map.put(keys[0], child);
			}
			new ConfigurationSection((Map<String, Object>) child, null).set(keys[1], value);
		} else {
			map.put(path, value);
		}
	}

	public Set<String> getKeys(boolean deep) {
		Set<String> keys = new LinkedHashSet<String>();
		if (defaults != null) {
			keys.addAll(defaults.getKeys(deep));
		}
		keys.addAll(map.keySet());
		return keys;
	}

	public boolean contains(String path) {
		return get(path) != null;
	}

	public boolean getBoolean(String path, boolean def) {
		Object value = get(path);
		return value instanceof Boolean ? (Boolean) value : def;
	}

	public int getInt(String path) {
		return getInt(path, 0);
	}

	public int getInt(String path, int def) {
		Object value = get(path);
		return value instanceof Number ? ((Number) value).intValue() : def;
	}

	public String getString(String path) {
		return getString(path, null);
	}

	public String getString(String path, String def) {
		Object value = get(path);
		return value != null ? value.toString() : def;
	}

	public List<String> getStringList(String path) {
		List<String> strings = new ArrayList<String>();
		Object value = get(path);
		if (value instanceof List) {
			for (Object element : (List<Object>) value) {
				strings.add(String.valueOf(element));
			}
		}
		return strings;
	}
}
