package fr.lordatra.lordatra.client.lod;

import com.mojang.blaze3d.systems.RenderSystem;

import fr.lordatra.lordatra.client.LordaTraConfig;

/**
 * Brouillard du terrain lointain : fond l'horizon LOD dans le ciel.
 *
 * <p>{@link #push()} pose le brouillard du LOD avant un dessin, {@link #pop()} rend au jeu
 * celui qu'il avait (à appeler dans un {@code finally}). Le fondu commence à
 * {@code fog_start_percent} % de l'horizon LOD (réglage « Portée avant brume ») et finit à
 * l'horizon lui-même, pour que le terrain s'y éteigne au lieu de s'arrêter net.</p>
 */
public final class LodFog {

    private LodFog() {}

    /** Fond l'horizon dans le ciel. Coupé : le terrain lointain s'arrête net. */
    public static volatile boolean ENABLED = true;

    /** Diagnostic : impose un fondu de 0 à 200 blocs, quel que soit l'horizon. */
    public static volatile boolean TEST_EXTREME = false;

    /** Fondu du mode diagnostic, en blocs. */
    private static final float TEST_END = 200.0F;
    /** Brouillard « coupé » : repoussé bien au-delà de tout terrain dessiné. */
    private static final float NO_FOG = 1.0e7F;

    // Brouillard du jeu sauvegardé par push(), rendu par pop(). Thread de rendu uniquement.
    private static float savedStart, savedEnd;
    /** Profondeur d'empilement : seuls le premier push et le dernier pop touchent l'état du jeu. */
    private static int depth = 0;

    /** Pose le brouillard du LOD (et garde celui du jeu). */
    public static void push() {
        if (depth++ > 0) return;
        savedStart = RenderSystem.getShaderFogStart();
        savedEnd = RenderSystem.getShaderFogEnd();
        float start, end;
        if (TEST_EXTREME) {
            start = 0.0F;
            end = TEST_END;
        } else if (!ENABLED) {
            start = NO_FOG;
            end = NO_FOG;
        } else {
            float horizon = horizonBlocks();
            float pct = LordaTraConfig.get().getFogStartPercent() / 100.0F;
            start = horizon * pct;
            end = horizon;
        }
        RenderSystem.setShaderFogStart(start);
        RenderSystem.setShaderFogEnd(end);
    }

    /** Rend au jeu le brouillard sauvegardé par {@link #push()}. */
    public static void pop() {
        if (depth <= 0) { depth = 0; return; }
        if (--depth > 0) return;
        RenderSystem.setShaderFogStart(savedStart);
        RenderSystem.setShaderFogEnd(savedEnd);
    }

    /** Horizon LOD en blocs : le plus lointain des deux renderers (peinture et voxel). */
    static float horizonBlocks() {
        int chunks = Math.max(LodMeshManager.rFar(), VoxelLodRenderer.autoCeilingChunks());
        return Math.max(32, chunks) * 16.0F;
    }
}
