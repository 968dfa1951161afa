package org.bukkit;

/**
 * Stand-in for the Bukkit API's chat colours: each prints as a section sign and its code.
 */
public enum ChatColor {
	BLUE('9'), GREEN('a'), LIGHT_PURPLE('d'), RESET('r');

	private final char code;

	ChatColor(char code) {
		this.code = code;
	}

	@Override
	public String toString() {
		return "\u00a7" + code;
	}

	public static String stripColor(String text) {
		return text == null ? null : text.replaceAll("\u00a7.", "");
	}
}
