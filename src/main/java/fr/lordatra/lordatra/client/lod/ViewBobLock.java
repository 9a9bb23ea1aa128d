/*
 * Every 40 client ticks, forces view bobbing off while ENABLED is true and restores it once
 * ENABLED turns false. Each change is saved to the options file and logged. The first forced
 * change with a player present also prints a chat message.
 */
package fr.lordatra.lordatra.client.lod;

import fr.lordatra.lordatra.LordaTra;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public final class ViewBobLock {
    private ViewBobLock() {}

    /**
     * This is checked on each throttled run, so clearing it takes effect within 40 ticks.
     */
    public static volatile boolean ENABLED = true;

    /**
     * Null means there is nothing to restore. It is set only when this class turns bobbing off, so
     * bobbing that was already off is never switched on.
     */
    private static Boolean originalValue = null;
    private static boolean told = false;
    private static int tick = 0;

    public static void onClientTick() {
        // The counter runs 1 to 40, and the work runs only on the 40th tick.
        if (++tick < 40) return;
        tick = 0;
        try {
            Minecraft mc = Minecraft.getInstance();
            if (mc == null || mc.options == null) return;
            boolean current = mc.options.bobView().get();

            if (!ENABLED) {
                if (originalValue != null) {
                    mc.options.bobView().set(originalValue);
                    mc.options.save();
                    LordaTra.LOGGER.info("[LordaTra] Oscillation de vue restaurée à {}.", originalValue);
                    originalValue = null;
                }
                return;
            }

            if (!current) return;  // déjà coupée -> rien à faire
            // Keeps the remembered value if bobbing is turned back on while the lock is active.
            if (originalValue == null) originalValue = Boolean.TRUE;

            mc.options.bobView().set(false);
            mc.options.save();
            LordaTra.LOGGER.info("[LordaTra] Oscillation de vue désactivée : elle fait onduler le terrain lointain (le LOD ne la reçoit pas). Réactivable via Options LordaTra → Avancé → « Verrou oscillation ».");
            if (!told && mc.player != null) {
                told = true;
                mc.player.displayClientMessage(Component.literal("§b[LordaTra] §7L'oscillation de vue a été désactivée : elle fait onduler le terrain lointain. §8(Options LordaTra → Avancé → « Verrou oscillation »)"), false);
            }
        } catch (Throwable ignored) {
        }
    }
}
