package fr.lordatra.lordatra.client;

import fr.lordatra.lordatra.LordaTra;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * « Vol d'observation » : quand le joueur monte haut au-dessus du relief, la
 * distance de rendu est baissée et le LOD prend le relais.
 *
 * Quand on redescend vers le sol, la distance de rendu originale est
 * restaurée. Le pilotage s'applique via l'option cliente
 * {@code options.renderDistance()} (l'équivalent du slider "Render Distance").
 *
 * La distance relevée avant de piloter est retenue et restaurée à la descente.
 * Un mode auto est recomputé tous les CHECK_PERIOD_TICKS ; un cooldown
 * empêche de pomper la distance à chaque légère secousse.
 */
public final class AutoRenderDistance {

    /** Au-dessus de ce dénivelé sol→joueur, on considère être en « vol d'observation ». */
    private static final double ENTER_SKY_BLOCKS = 160.0;
    /** En dessous, on redescend (retour au comportement terrestre) — hystérésis. */
    private static final double EXIT_SKY_BLOCKS  = 100.0;

    /** Distance de rendu forcée en haut du ciel (en chunks). */
    private static final int SKY_RENDER_DISTANCE = 2;

    /** Intervalle minimal entre deux changements de distance de rendu. */
    private static final long MIN_INTERVAL_MS = 15_000L;
    private static final int CHECK_PERIOD_TICKS = 20;

    private AutoRenderDistance() {}

    private static int tick = 0;
    /** true tant qu'on est en mode ciel (distance de rendu basse). */
    private static volatile boolean skyMode = false;
    /** Distance du joueur avant pilotage, -1 si aucune n'est retenue. */
    private static int userDistance = -1;
    private static long lastChangeMs = 0L;

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        try {
            // Runs the check once every 20 client ticks. The counter goes 1..20 and is reset only
            // when it reaches 20.
            if (++tick < CHECK_PERIOD_TICKS) return;
            tick = 0;

            Minecraft mc = Minecraft.getInstance();
            // With no world or player, any distance lowered by sky mode is handed back and the
            // state is cleared.
            if (mc.level == null || mc.player == null) { reset(mc); return; }
            // Turning the option off in flight restores the player's distance right away, even
            // inside the cooldown.
            if (!LordaTraConfig.get().isAutoRenderDistance()) { restoreIfBorrowed(mc); return; }

            double groundY = mc.level
                    .getHeightmapPos(Heightmap.Types.WORLD_SURFACE, mc.player.blockPosition())
                    .getY();
            // Height is measured from the highest non-air block in the player's column. Flying
            // over a tall peak therefore lowers the value.
            double above = mc.player.getY() - groundY;
            // Hysteresis: enter above 160 blocks, leave only at 100 or below. At 130 blocks the
            // mode stays as it was, so small drifts never toggle it.
            boolean wantSky = skyMode ? above > EXIT_SKY_BLOCKS : above > ENTER_SKY_BLOCKS;
            if (wantSky == skyMode) return;

            long now = System.currentTimeMillis();
            // Both entering and leaving are throttled to one change per 15 s. lastChangeMs starts
            // at 0, so the first change is never delayed.
            if (now - lastChangeMs < MIN_INTERVAL_MS) return;

            if (wantSky) {
                // Entrée dans le vide : on retient la distance du joueur puis on baisse.
                userDistance = currentDistance(mc);
                // A distance of 2 or less, including -1 when it cannot be read, gives no gain.
                // lastChangeMs is not touched, so this is retried at the next check.
                if (userDistance <= SKY_RENDER_DISTANCE) return; // rien à gagner
                // If the option cannot be set, skyMode stays false and the next check tries again.
                if (!applyDistance(mc, SKY_RENDER_DISTANCE)) return;
                skyMode = true;
                LordaTra.LOGGER.info("[LordaTra/RD] Vol d'observation ({} blocs au-dessus du sol) — distance de rendu {} → {}, le LOD prend le relais.",
                        (int) above, userDistance, SKY_RENDER_DISTANCE);
            } else {
                // Retour au sol : on restaure la distance du joueur.
                if (userDistance > 0 && applyDistance(mc, userDistance)) {
                    LordaTra.LOGGER.info("[LordaTra/RD] Retour au sol — distance de rendu restaurée à {}.", userDistance);
                }
                // Sky mode ends even if the restore failed or no distance was kept, so the
                // controller never stays stuck in it.
                skyMode = false;
                userDistance = -1;
            }
            // Only reached after a real transition. The early returns above leave the cooldown
            // clock alone.
            lastChangeMs = now;
        } catch (Throwable ignored) {
        }
    }

    /** Si le pilotage est désactivé en plein vol, rend la distance à sa valeur d'origine. */
    private static void restoreIfBorrowed(Minecraft mc) {
        if (skyMode && userDistance > 0) {
            applyDistance(mc, userDistance);
            LordaTra.LOGGER.info("[LordaTra/RD] Pilotage désactivé — distance de rendu rendue au joueur ({}).", userDistance);
        }
        skyMode = false;
        userDistance = -1;
    }

    /** Monde quitté : rend au joueur la distance baissée par le mode ciel. */
    private static void reset(Minecraft mc) {
        if (skyMode && userDistance > 0) applyDistance(mc, userDistance);
        skyMode = false;
        userDistance = -1;
    }

    private static int currentDistance(Minecraft mc) {
        try { return mc.options.renderDistance().get(); } catch (Throwable t) { return -1; }
    }

    private static boolean applyDistance(Minecraft mc, int value) {
        try {
            mc.options.renderDistance().set(value);
            // Reloads the renderer so the new distance takes effect now. A failure here is ignored
            // and the setting still counts as applied.
            try { mc.levelRenderer.allChanged(); } catch (Throwable ignored) {}
            return true;
        } catch (Throwable t) {
            LordaTra.LOGGER.warn("[LordaTra/RD] Impossible de modifier la distance de rendu : {}", t.toString());
            return false;
        }
    }

    /** Abonne le contrôleur à l'event bus NeoForge. */
    public static void register() {
        NeoForge.EVENT_BUS.register(AutoRenderDistance.class);
    }

    /** Vrai tant qu'on est en mode « vol d'observation » (distance de rendu basse). */
    public static boolean isSkyMode() {
        return skyMode;
    }
}
