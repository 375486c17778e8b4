package net.solterex.fastbungeereport.utils;

import java.util.concurrent.ConcurrentHashMap;

import net.md_5.bungee.api.connection.ProxiedPlayer;

/**
 * Cooldowns held in memory, by key and player name; each ends by itself when its time is up.
 */
public class CooldownUtils {

    /**
     * Outer key is the cooldown key, inner key the player name; entries are never removed, and an
     * ended one just reads as 0.
     */
    private static final ConcurrentHashMap<String, ConcurrentHashMap<String, Long>> cooldowns = new ConcurrentHashMap<>();

    public static void addCooldown(String key, ProxiedPlayer player, int seconds) {
        // 1000L keeps the product a long, so an int multiply cannot overflow for waits over
        // 2,147,483 seconds; adding again replaces the end time.
        cooldowns.computeIfAbsent(key, k -> new ConcurrentHashMap<>()).put(player.getName(), System.currentTimeMillis() + seconds * 1000L);
    }

    public static boolean isOnCooldown(String key, ProxiedPlayer player) {
        return getCooldownForPlayerLong(key, player) > 0;
    }

    /**
     * The milliseconds left, 0 when there is no cooldown.
     */
    public static long getCooldownForPlayerLong(String key, ProxiedPlayer player) {
        // A new empty map is only a default for the lookup, so a read never stores the key.
        Long end = cooldowns.getOrDefault(key, new ConcurrentHashMap<>()).get(player.getName());
        // Clamps ended cooldowns to 0: an end 1,000 ms ago gives 0, not -1000.
        return end == null ? 0 : Math.max(0, end - System.currentTimeMillis());
    }
}
