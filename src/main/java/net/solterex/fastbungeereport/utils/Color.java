package net.solterex.fastbungeereport.utils;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.TextComponent;

/**
 * Turns the config's &amp; colour codes into chat colours.
 */
public class Color {

    public static TextComponent translate(String message) {
        // Only an & followed by a valid colour or format code is turned into a colour; any other &
        // stays as text.
        return new TextComponent(TextComponent.fromLegacy(ChatColor.translateAlternateColorCodes('&', message)));
    }
}
