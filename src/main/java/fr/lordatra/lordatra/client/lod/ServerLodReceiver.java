package fr.lordatra.lordatra.client.lod;

import fr.lordatra.lordatra.network.payload.LodChunkPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockState;

/**
 * CLIENT — point d'entrée des grilles hauteur servies par le SERVEUR. Converties en couleur à la
 * RÉCEPTION via {@link LodPregenColor}, puis insérées dans {@link LodChunkCache}.
 */
public final class ServerLodReceiver {
    private ServerLodReceiver() {}

    /** Une grille de hauteurs reçue -> couleur (et sprites) dans le cache. */
    public static void onLodChunkReceived(LodChunkPayload payload) {
        // Any failure below drops this payload silently; a single bad grid must never reach the
        // network handler.
        try {
            Minecraft mc = Minecraft.getInstance();
            // A grid that arrives with no level loaded is discarded, not queued.
            if (mc.level == null) return;
            // Ignore les grilles d'une autre dimension.
            if (!mc.level.dimension().location().equals(payload.dimensionId())) return;
            // Pas de LOD dans une dimension bloquée.
            if (LodMeshManager.lodBlockedInCurrentDim(mc)) return;
            int res = payload.res();
            int n = res * res;
            // The grid must hold exactly res*res heights, or it is dropped whole. A res of 0 ends
            // in the division below and is swallowed by the outer catch.
            if (payload.heights() == null || payload.heights().length != n) return;
            int[] heights = payload.heights();
            byte[] kinds = payload.biomeKind();
            if (kinds != null && kinds.length == n) {
                LodBiomeKinds.put(payload.chunkX(), payload.chunkZ(), kinds);
            }
            // Per-column server block IDs — preferred over the biome→block estimate.
            byte[] water = payload.waterMask();
            int[] blockIds = payload.blockIds();
            // A registered per-column sprite + tint for each column.
            int step = 16 / res;
            // Fixed water tint (0x3F76E4); the biome tint is ignored for water.
            final int WATER_TINT = 0x3F76E4;
            // Height-based base RGB (the fallback if a column has no sprite).
            float[] rr = new float[n], gg = new float[n], bb = new float[n];
            int[] spriteIdx = new int[n]; int[] tintRgb = new int[n];
            boolean anySprite = false;
            for (int i = 0; i < n; i++) {
                // Kind 0 stands in when biome kinds are absent or the wrong length.
                byte kind = (kinds != null && kinds.length == n) ? kinds[i] : 0;
                float[] c = LodPregenColor.heightColor(heights[i]);
                rr[i] = c[0]; gg[i] = c[1]; bb[i] = c[2];
                // These defaults (no sprite, white tint) are kept whenever the lookup below fails.
                int sIdx = -1; int tint = 0xFFFFFF;
                boolean isWater = water != null && water.length == n && water[i] != 0;
                try {
                    if (isWater) {
                        // Water sprites tinted with the fixed water colour.
                        LodBlockColor.Sprites ws = LodBlockColor.waterSprites();
                        if (ws != null) { sIdx = LodSpriteRegistry.register(ws); tint = WATER_TINT; anySprite = true; }
                    } else {
                        BlockState bs = null;
                        // Prefer the server-sent block when available.
                        if (blockIds != null && blockIds.length == n) {
                            try {
                                bs = BuiltInRegistries.BLOCK.byId(blockIds[i]).defaultBlockState();
                            } catch (Throwable ignored) { bs = null; }
                        }
                        // An air block from the server is treated like a missing one and replaced
                        // by the estimate from height and biome kind.
                        if (bs == null || bs.isAir()) bs = LodPregenColor.blockFor(heights[i], kind);
                        LodBlockColor.Sprites sp = LodBlockColor.spritesOf(bs);
                        if (sp != null) {
                            sIdx = LodSpriteRegistry.register(sp);
                            // Block colour at the column centre; -1 = not tinted => neutral white.
                            try {
                                int ix = i % res, iz = i / res;
                                // With chunkX 2, res 4 and ix 1: 32 + 4 + 2 = 38, the centre of
                                // the second column.
                                int wx = payload.chunkX() * 16 + ix * step + step / 2;
                                int wz = payload.chunkZ() * 16 + iz * step + step / 2;
                                int col = mc.getBlockColors().getColor(bs, mc.level, new BlockPos(wx, heights[i], wz), 0);
                                // The alpha byte is dropped so only RGB is stored.
                                tint = (col != -1) ? (col & 0xFFFFFF) : 0xFFFFFF;
                            } catch (Throwable ignored) { tint = 0xFFFFFF; }
                            anySprite = true;
                        }
                    }
                } catch (Throwable ignored) { /* sprite indéterminé -> index -1 ; repli couleur directe */ }
                spriteIdx[i] = sIdx; tintRgb[i] = tint;
            }
            // With no sprite in the whole grid, both arrays are passed as null so the cache uses
            // only the height colours.
            if (!anySprite) { spriteIdx = null; tintRgb = null; }
            // Stocke la grille dans le cache.
            LodChunkCache.putGrid(payload.chunkX(), payload.chunkZ(), res,
                    heights, rr, gg, bb, null, null, spriteIdx, tintRgb, null, false);
            // Raccord serveur -> voxels (si activé) : voxelise depuis les hauteurs serveur, uniquement
            // à portée du joueur et si le chunk n'a pas encore d'entrée dans VoxelLodCache.
            if (BRIDGE_SERVER_PAINT && withinBridgeRange(mc, payload.chunkX(), payload.chunkZ())
                    && VoxelLodCache.get(payload.chunkX(), payload.chunkZ()) == null) {
                try {
                    VoxelLodCache.Entry ve = LodPregenScheduler.voxelizeColumns(res, heights, kinds);
                    if (ve != null) VoxelLodCache.putPrediction(payload.chunkX(), payload.chunkZ(), ve);
                } catch (Throwable ignored) { /* best-effort : la grille couleur est déjà posée */ }
            }
        } catch (Throwable ignored) { /* jamais crasher sur un arrivage */ }
    }

    /** Interrupteur runtime, désactivé par défaut : la grille serveur ne sert alors qu'à la couleur,
     *  sans voxels. `volatile` : modifiable sans redémarrage. */
    public static volatile boolean BRIDGE_SERVER_PAINT = false;

    /** Rayon (en chunks, distance de Chebyshev au joueur) du raccord serveur->voxels. */
    private static final int BRIDGE_RADIUS_CHUNKS = 64;

    private static boolean withinBridgeRange(Minecraft mc, int cx, int cz) {
        try {
            if (mc.player == null) return false;
            int pcx = mc.player.chunkPosition().x, pcz = mc.player.chunkPosition().z;
            // This covers a square of 129 by 129 chunks centred on the player's chunk.
            return Math.max(Math.abs(cx - pcx), Math.abs(cz - pcz)) <= BRIDGE_RADIUS_CHUNKS;
        } catch (Throwable t) { return false; }
    }
}
