/*
 * Bukkit's YamlConfiguration.loadConfiguration logs a file that isn't valid YAML and carries on
 * with an empty configuration. Here, a SnakeYAML parse error or a top level that isn't a map is
 * thrown out of the constructor instead.
 */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * Stand-in for the Bukkit API's file configuration: a YAML file with a plugin jar's config.yml as
 * defaults, which a save copies into the file when copyDefaults is on.
 */
@SuppressWarnings("unchecked")
public class FileConfiguration extends ConfigurationSection {

	public class Options {

		private boolean copyDefaults;

		public Options copyDefaults(boolean value) {
			copyDefaults = value;
			return this;
		}
	}

	private final File file;
	private final Map<String, Object> defaultValues;
	private final Options options = new Options();

	public FileConfiguration(File file, URL defaults) {
		this(file, load(file.toURI().toString()), load(String.valueOf(defaults)));
	}

	private FileConfiguration(File file, Map<String, Object> values, Map<String, Object> defaultValues) {
		super(values, new ConfigurationSection(defaultValues, null));
		this.file = file;
		this.defaultValues = defaultValues;
	}

	// A source that is missing or can't be read gives an empty map
	private static Map<String, Object> load(String url) {
		try (InputStream in = new URL(url).openStream()) {
			Map<String, Object> map = new Yaml().load(in);
			return map != null ? map : new LinkedHashMap<String, Object>();
		} catch (IOException e) {
			return new LinkedHashMap<String, Object>();
		}
	}

	private static void copyDefaults(Map<String, Object> from, Map<String, Object> to) {
		for (Map.Entry<String, Object> entry : from.entrySet()) {
			Object value = to.get(entry.getKey());
			if (entry.getValue() instanceof Map) {
				if (value == null) {
					value = new LinkedHashMap<String, Object>();
					to.put(entry.getKey(), value);
				}
				if (value instanceof Map) {
					copyDefaults((Map<String, Object>) entry.getValue(), (Map<String, Object>) value);
				}
			} else if (value == null) {
				to.put(entry.getKey(), entry.getValue());
			}
		}
	}

	public Options options() {
		return options;
	}

	public void save() throws IOException {
		if (options.copyDefaults) {
			copyDefaults(defaultValues, map);
		}
		file.getParentFile().mkdirs();
		DumperOptions dumperOptions = new DumperOptions();
		dumperOptions.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
			new Yaml(dumperOptions).dump(map, writer);
		}
	}
}
