package fr.lordatra.lordatra.server.gravity;

import fr.lordatra.lordatra.LordaTra;
import fr.lordatra.lordatra.server.LordaTraServerConfig;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Gravité réaliste, modélisée <b>cellule par cellule, sans entité</b> :
 * chaque bloc déplacé est un simple {@code level.setBlock(vide) + setBlock(cible)}.
 * Un bloc « tombe » d'une case par tick, avec un budget fixe par tick.
 *
 * <h2>Modèle</h2>
 * <ul>
 *   <li><b>Casse</b> d'un bloc (ou explosion) → les voisins sont mis en file.</li>
 *   <li>Chaque tick : on traite un budget de positions suspectes.
 *       Une structure flottante (pont de terre/pierre, arche, pilier) se détache
 *       s'il n'y a <b>pas de sol</b> en dessous et que l'empreinte est bornée.
 *       Un pic mince assez haut s'écroule d'un coup.</li>
 *   <li>Les blocs s'effondrent alors d'une cellule par tick, chaque bloc se posant
 *       sur le sol ou sur un autre bloc du même effondrement.</li>
 * </ul>
 * <p>Les ancres (blocs indestructibles) et les blocs à BlockEntity sont épargnés.</p>
 */
public final class GravityEngine {

    private GravityEngine() {}

    // Bornes de sécurité
    /** Empreinte max d'un flottant ; au-delà, la structure est ignorée. */
    private static final int MAX_FLOOD = 2048;
    /** Positions suspectes traitées par tick (toutes dimensions confondues). */
    private static final int BUDGET_PER_TICK = 8;
    /** Blocs qui tombent réellement par tick (par dimension). */
    private static final int FALL_BUDGET = 512;
    /**
     * The cap applies to each dimension's queue separately.
     */
    private static final int MAX_QUEUE = 8192;
    // Un PIC (arête mince, sans dalle de couverture) de ≥ cette hauteur s'écroule d'un coup.
    private static final int TIP_MIN_HEIGHT = 4;
    /** Une cellule est « mince » (assez pour servir d'arête/pic) si elle a au
     *  plus ce nombre de voisins horizontaux structurels. */
    private static final int TIP_MAX_HNEIGHBORS = 1;

    /** Debug forcé : logue chaque casse-bloc et chaque chute pour diagnostic. */
    public static volatile boolean DEBUG = true;

    private static final Map<ResourceKey<Level>, LinkedHashSet<Long>> QUEUES = new HashMap<>();
    private static final Map<ResourceKey<Level>, HashSet<Long>> FALLING = new HashMap<>();

    public static void register() {
        NeoForge.EVENT_BUS.register(GravityEngine.class);
        LordaTra.LOGGER.info("[LordaTra/Gravity] Gravité réaliste enregistrée (chute cellulaire sans entité).");
    }

    // ──────────────────────────────────────────────────────────────
    // Hooks
    // ──────────────────────────────────────────────────────────────

    @SubscribeEvent
    public static void onBlockBreak(BlockEvent.BreakEvent e) {
        try {
            if (!LordaTraServerConfig.get().isGravityEnabled()) return;
            if (!(e.getLevel() instanceof ServerLevel sl)) return;
            if (DEBUG) LordaTra.LOGGER.info("[LordaTra/Gravity] cassage ({},{},{})", e.getPos().getX(), e.getPos().getY(), e.getPos().getZ());
            enqueueNeighbors(sl.dimension(), e.getPos());
        } catch (Throwable ignored) {}
    }

    @SubscribeEvent
    public static void onExplosion(ExplosionEvent.Detonate e) {
        try {
            if (!LordaTraServerConfig.get().isGravityEnabled()) return;
            if (!(e.getLevel() instanceof ServerLevel sl)) return;
            ResourceKey<Level> dim = sl.dimension();
            // Neighbouring affected blocks share neighbours, and the queue set stores each
            // position once.
            for (BlockPos p : e.getAffectedBlocks()) enqueueNeighbors(dim, p);
        } catch (Throwable ignored) {}
    }

    private static void enqueueNeighbors(ResourceKey<Level> dim, BlockPos pos) {
        LinkedHashSet<Long> q = QUEUES.computeIfAbsent(dim, k -> new LinkedHashSet<>());
        // The cap is checked before six positions are added, so the set can end up to five entries
        // above MAX_QUEUE. Once full, new neighbours are dropped.
        if (q.size() >= MAX_QUEUE) return;
        for (Direction d : Direction.values()) {
            // Only the six neighbours are queued, not the broken position itself. The set drops
            // duplicates and keeps arrival order, so older positions are evaluated first.
            q.add(pos.relative(d).asLong());
        }
    }

    // ──────────────────────────────────────────────────────────────
    // Tick : évaluation + chute cellulaire
    // ──────────────────────────────────────────────────────────────

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post e) {
        try {
            if (!LordaTraServerConfig.get().isGravityEnabled()) return;
            MinecraftServer server = e.getServer();
            if (server == null) return;

            // 1) Évaluer un budget de positions suspectes
            int budget = BUDGET_PER_TICK;
            // One budget is shared by all levels in iteration order, so the first levels with
            // queued positions can use all of it in a tick.
            for (ServerLevel level : server.getAllLevels()) {
                if (budget <= 0) break;
                LinkedHashSet<Long> q = QUEUES.get(level.dimension());
                if (q == null || q.isEmpty()) continue;
                Iterator<Long> it = q.iterator();
                while (it.hasNext() && budget > 0) {
                    long packed = it.next();
                    // The position is removed before evaluation and is never re-queued, even if
                    // its chunk turns out to be unloaded.
                    it.remove();
                    budget--;
                    processPosition(level, BlockPos.of(packed));
                }
            }

            // 2) Faire progresser les chutes (max FALL_BUDGET blocs / dimension)
            for (ServerLevel level : server.getAllLevels()) {
                // Falling moves in every level on every tick, whether or not the evaluation budget
                // is used up.
                stepFalling(level);
            }
        } catch (Throwable ignored) {}
    }

    private static void processPosition(ServerLevel level, BlockPos pos) {
        try {
            if (!level.hasChunkAt(pos)) return;
            BlockState state = level.getBlockState(pos);
            if (!isStructural(level, pos, state)) return;
            if (DEBUG) LordaTra.LOGGER.info("[LordaTra/Gravity] eval ({},{},{}) thin={} supportDessous={}",
                pos.getX(), pos.getY(), pos.getZ(),
                thinLevel(level, pos.getX(), pos.getY(), pos.getZ()),
                level.hasChunkAt(pos.below()) && isStructural(level, pos.below(), level.getBlockState(pos.below())));

            // Pic (arête mince) : s'écroule d'un coup.
            if (checkTipping(level, pos)) return;

            // Si quelque chose d'autre le soutient en dessous, rien à faire.
            BlockPos below = pos.below();
            // This test comes after the spike test. A thin, tall column resting on solid ground
            // therefore still collapses, while other cells need something non-structural below
            // them before the floating search runs.
            if (level.hasChunkAt(below) && isStructural(level, below, level.getBlockState(below))) return;

            // Pont/console flottant : empreinte connexe dans le vide, bornée, sans aucun appui.
            LinkedHashSet<Long> component = findFloatingComponent(level, pos);
            // Null covers four cases: the search hit an anchor, hit the world floor, reached an
            // unloaded chunk, or grew past MAX_FLOOD.
            if (component == null) return; // appui quelque part ou structure géante

            if (DEBUG) LordaTra.LOGGER.info("[LordaTra/Gravity] effondrement flottant n={} depuis ({},{},{})",
                component.size(), pos.getX(), pos.getY(), pos.getZ());
            scheduleFall(level.dimension(), component);
        } catch (Throwable ignored) {}
    }

    private static void scheduleFall(ResourceKey<Level> dim, LinkedHashSet<Long> blocks) {
        // Merging into a set keeps a block that is already falling from being scheduled twice.
        FALLING.computeIfAbsent(dim, k -> new HashSet<>()).addAll(blocks);
    }

    // ──────────────────────────────────────────────────────────────
    // Chute cellulaire (sans entité)
    // ──────────────────────────────────────────────────────────────

    private static void stepFalling(ServerLevel level) {
        HashSet<Long> falling = FALLING.get(level.dimension());
        if (falling == null || falling.isEmpty()) return;

        // Traiter du plus bas au plus haut pour que les blocs descendent ensemble sans incohérence.
        List<Long> list = new ArrayList<>(falling);
        // The ascending sort is required. A lower block must move first so that the cell above it
        // is already empty when the block above is checked in the same tick. If a higher block
        // were handled first, it would find its cell below occupied, get no target, and be dropped
        // from the set as landed.
        list.sort(Comparator.comparingInt(k -> BlockPos.of(k).getY()));

        HashSet<Long> next = new HashSet<>();
        int budget = FALL_BUDGET;
        for (long key : list) {
            // Blocks past the budget are carried over unchanged and get their move on a later
            // tick.
            if (budget <= 0) { next.add(key); continue; }
            BlockPos p = BlockPos.of(key);
            if (!level.hasChunkAt(p)) continue; // déchargé entre deux ticks → abandon
            BlockState s = level.getBlockState(p);
            if (!isStructural(level, p, s)) continue; // quelqu'un l'a déjà cassé/déplacé

            BlockPos target = fallTarget(level, p);
            // A block with no target is not put back into the set, so it stays where it is for
            // good. It moves again only if a later break or explosion schedules it anew.
            if (target == null) continue; // bloqué → le bloc se pose, ne ré-arme pas

            budget--;
            // Déplacement : vide l'ancienne case, pose dans la nouvelle (flag 2, sans maj de voisins).
            level.setBlock(p, Blocks.AIR.defaultBlockState(), 2);
            // Clearing the old cell before placing the new one leaves exactly one copy of the
            // block. Whatever crushable block stood in the target cell is replaced.
            level.setBlock(target, s, 2);
            next.add(target.asLong());
        }
        // The whole set is replaced. Only blocks that moved this tick or were over budget keep
        // falling.
        FALLING.put(level.dimension(), next);
    }

    /**
     * Cible de chute : directement dessous si libre ; sinon un « cascade » déterministe sur un
     * côté horizontal (seulement si la case latérale ET celle sous la diagonale sont libres).
     * Le côté change selon la position → les chutes ne vont pas toutes dans la même direction.
     */
    private static BlockPos fallTarget(ServerLevel level, BlockPos p) {
        BlockPos below = p.below();
        if (canFallInto(level, below)) return below;

        // floorMod keeps the start index in 0..3 for negative coordinates. For example, x=1, z=2
        // gives 33 mod 4 = 1, so EAST is tried first, and x=-1, z=0 gives -31 mod 4 = 1.
        int start = Math.floorMod(p.getX() * 31 + p.getZ(), 4);
        Direction[] h = { Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST };
        for (int i = 0; i < 4; i++) {
            Direction d = h[(start + i) % 4];
            BlockPos side = p.relative(d);
            // le bloc visé (case latérale) doit être libre ; il descendra le prochain tick si vide dessous
            if (canFallInto(level, side) && canFallInto(level, side.below())) return side;
        }
        return null;
    }

    /** Vide (ou pouvant être écrasé) = le bloc peut y tomber. */
    private static boolean canFallInto(ServerLevel level, BlockPos pos) {
        if (!level.hasChunkAt(pos)) return false;
        BlockState s = level.getBlockState(pos);
        if (s.isAir()) return true;
        // Any block with fluid, including waterlogged ones, blocks the fall.
        if (!s.getFluidState().isEmpty()) return false; // l'eau n'est pas écrasée
        return isCrushable(level, pos, s); // feuillage / décor non-solide
    }

    // ──────────────────────────────────────────────────────────────
    // Détection du flottant (parcours borné)
    // ──────────────────────────────────────────────────────────────

    private static LinkedHashSet<Long> findFloatingComponent(ServerLevel level, BlockPos start) {
        LinkedHashSet<Long> visited = new LinkedHashSet<>();
        ArrayDeque<BlockPos> stack = new ArrayDeque<>();
        int minY = level.getMinBuildHeight();

        visited.add(start.asLong());
        stack.push(start);

        while (!stack.isEmpty()) {
            // The size check runs on every pop. A cell that is added is also pushed, which forces
            // one more check, so any set returned has at most MAX_FLOOD cells. Ground joined to
            // more than MAX_FLOOD cells therefore counts as supported.
            if (visited.size() > MAX_FLOOD) return null; // structure trop grosse → ignorer
            BlockPos p = stack.pop();
            if (p.getY() <= minY) return null;           // touche le fond du monde → considéré soutenu
            for (Direction d : Direction.values()) {
                BlockPos np = p.relative(d);
                long key = np.asLong();
                if (visited.contains(key)) continue;
                // An unloaded neighbour counts as support, so nothing is detached across a chunk
                // that is not loaded.
                if (!level.hasChunkAt(np)) return null;  // chunk chargé requis
                BlockState ns = level.getBlockState(np);
                // An anchor touching the component from any side, including the side or above,
                // holds up the whole component.
                if (isAnchor(level, np, ns)) return null; // touche un bloc ancre → soutenu
                if (isStructural(level, np, ns)) {
                    visited.add(key);
                    stack.push(np);
                }
            }
        }
        return visited;
    }

    // ──────────────────────────────────────────────────────────────
    // Effondrement de pic (arête mince)
    // ──────────────────────────────────────────────────────────────

    /**
     * Si {@code pos} fait partie d'une colonne verticale mince ≥ {@link #TIP_MIN_HEIGHT} sans dalle au-dessus,
     * l'effondre en entier (via le même {@link #scheduleFall} cellulaire que le flottant). Renvoie vrai si le
     * pic a été pris en charge.
     */
    private static boolean checkTipping(ServerLevel level, BlockPos pos) {
        try {
            int x = pos.getX(), y = pos.getY(), z = pos.getZ();
            int minY = level.getMinBuildHeight();

            if (!thinLevel(level, x, y, z)) return false; // appuyé même niveau → pas un pic

            // The downward walk stops one cell above the minimum build height, so the world floor
            // is never part of a spike.
            int baseY = y;
            while (baseY - 1 > minY && structuralAt(level, x, baseY - 1, z) && thinLevel(level, x, baseY - 1, z)) baseY--;

            int topY = y;
            while (structuralAt(level, x, topY + 1, z) && thinLevel(level, x, topY + 1, z)) topY++;

            // After the upward walk, a structural cell above the top can only be one that is not
            // thin, such as a wider cap or slab, and that keeps the column standing.
            if (structuralAt(level, x, topY + 1, z)) return false; // couvert par une dalle → pas un pic

            // Example: base 60 and top 63 give a height of 4, which reaches TIP_MIN_HEIGHT, so the
            // column collapses.
            int height = topY - baseY + 1;
            if (height < TIP_MIN_HEIGHT) return false;

            // Pic confirmé : chaque cellule de la colonne tombe via le système cellulaire.
            if (DEBUG) LordaTra.LOGGER.info("[LordaTra/Gravity] ÉCROULEMENT pic ({},{},{}) hauteur={}", x, baseY, z, height);
            LinkedHashSet<Long> col = new LinkedHashSet<>();
            for (int yy = baseY; yy <= topY; yy++) col.add(new BlockPos(x, yy, z).asLong());
            scheduleFall(level.dimension(), col);
            return true;
        } catch (Throwable ignored) { return false; }
    }

    /** Très faible connectivité horizontale : reste relié à au plus ce nombre de structural du même niveau. */
    private static boolean thinLevel(ServerLevel level, int x, int y, int z) {
        int n = 0;
        if (structuralAt(level, x + 1, y, z)) n++;
        if (structuralAt(level, x - 1, y, z)) n++;
        if (structuralAt(level, x, y, z + 1)) n++;
        if (structuralAt(level, x, y, z - 1)) n++;
        // Only the four horizontal neighbours count. The end of a one-wide line has 1 and is thin,
        // while a cell in the middle of that line has 2 and is not.
        return n <= TIP_MAX_HNEIGHBORS;
    }

    private static boolean structuralAt(ServerLevel level, int x, int y, int z) {
        BlockPos p = new BlockPos(x, y, z);
        if (!level.hasChunkAt(p)) return false;
        return isStructural(level, p, level.getBlockState(p));
    }

    // ──────────────────────────────────────────────────────────────
    // Classement (rien n'est jamais déclaré ancre par liste de noms → insensible aux modpacks)
    // ──────────────────────────────────────────────────────────────

    /** Bloc plein qui peut servir d'appui / faire partie d'un flottant. */
    private static boolean isStructural(ServerLevel level, BlockPos pos, BlockState s) {
        if (s.isAir()) return false;
        if (!s.getFluidState().isEmpty()) return false;
        if (s.hasBlockEntity()) return false;          // conteneurs / machines : on ne casse pas
        if (isAnchor(level, pos, s)) return false;     // bedrock, barrier …
        // Slabs, stairs and other blocks without a full collision shape never support anything and
        // never fall.
        return s.isCollisionShapeFullBlock(level, pos); // doit pouvoir servir d'appui
    }

    /** Bloc « ancre » = bloc indestructible qui soutient tout. */
    private static boolean isAnchor(ServerLevel level, BlockPos pos, BlockState s) {
        try {
            return s.getDestroySpeed(level, pos) < 0;  // bedrock, barrier, etc.
        } catch (Throwable t) {
            // If the destroy speed cannot be read, the block is not treated as an anchor.
            return false;
        }
    }

    /** Bloc décoratif/feuillage : ni air ni fluide ni BlockEntity, feuillage ou sans collision pleine → s'écrase au passage. */
    private static boolean isCrushable(ServerLevel level, BlockPos pos, BlockState s) {
        if (s.isAir() || !s.getFluidState().isEmpty()) return false;
        if (s.hasBlockEntity()) return false;          // conteneurs / machines : épargnés
        // Leaves are crushed even though their collision shape is a full block.
        if (s.is(BlockTags.LEAVES)) return true;
        return !s.isCollisionShapeFullBlock(level, pos);
    }
}
