/*
 * Measures which block types the in-memory LOD cache uses and checks that each one has a sprite, a
 * sprite that plausibly matches the block, and a tint consistent with the game's block colours.
 * run first counts, per block id, how many span entries reference it across all cached chunks. It
 * then puts each id through an ordered chain of checks, where the first failure becomes a Finding.
 * It sorts the findings, logs a summary with at most ten of them and can write a full text report.
 * The static drop counters at the end are read here and shown in both outputs.
 */
package fr.lordatra.lordatra.client.lod;

import fr.lordatra.lordatra.LordaTra;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Audit des textures du LOD.
 *
 * <p>Pour chaque type de bloc présent dans le cache LOD, vérifie :
 * <ol>
 *   <li>qu'il a une texture ;</li>
 *   <li>que cette texture semble correspondre au bloc ;</li>
 *   <li>que la teinte appliquée est cohérente avec celle de Minecraft.</li>
 * </ol>
 */
public final class LodTextureAudit {

    /**
     * Static methods only; the class is never instantiated.
     */
    private LodTextureAudit() {}

    /** Gravité, ordre de lecture (les plus graves d'abord). */
    private enum Severity { INVISIBLE, WRONG_COLOR, SUSPECT }

    /**
     * cells is the occurrence count gathered in run, used both to rank findings and for display;
     * name may be a synthetic "id:N" label when the registry lookup fails.
     */
    private record Finding(Severity severity, int blockId, String name, long cells, String problem) {}

    /**
     * @return le nombre de défauts, ou -1 en cas d'échec technique.
     */
    public static int run(boolean writeReport) {
        // Any throwable escaping the audit is caught at the end and turned into -1, so callers can
        // tell a technical failure from "0 defects".
        try {
            Minecraft mc = Minecraft.getInstance();
            Map<Integer, Long> cellsById = new HashMap<>();
            int chunks = 0;
            // Each element of a chunk's spanBlockId adds one to its id's count: an id present 3
            // times in one chunk and twice in another ends with 5.
            for (long k : VoxelLodCache.chunkKeys()) {
                VoxelLodCache.Entry e = VoxelLodCache.get(VoxelLodCache.keyCx(k), VoxelLodCache.keyCz(k));
                // Null entries and entries without span data are skipped and not counted in
                // chunks.
                if (e == null || e.spanBlockId() == null) continue;
                chunks++;
                for (int b : e.spanBlockId()) cellsById.merge(b, 1L, Long::sum);
            }
            // With nothing cached, 0 is returned before any check, and no report file is written
            // even when writeReport is true.
            if (cellsById.isEmpty()) {
                LordaTra.LOGGER.info("[LordaTra/Audit] Aucune donnée LOD en mémoire — rien à vérifier.");
                return 0;
            }
            // Missing tags only produce a log error; the audit still runs, and tagsOk later adds a
            // suffix to the foliage-recognition message.
            boolean tagsOk = VoxelLodRenderer.debugTagsReady();
            if (!tagsOk) {
                LordaTra.LOGGER.error("[LordaTra/Audit] ⚠ LES TAGS DE BLOCS NE SONT PAS DISPONIBLES : le chêne "
                        + "n'est pas reconnu comme feuillage. Tout le feuillage sera rendu comme du terrain brut "
                        + "(volumes pleine hauteur, texture étirée). C'est LA cause des « forêts de planches ». "
                        + "Ouvrez les options avancées et basculez un réglage pour purger les verdicts mémorisés.");
            }
            List<Finding> findings = new ArrayList<>();
            Set<Integer> ok = new HashSet<>();
            // Every check below ends with continue, so each id yields at most one finding, whose
            // severity is that of the first failing check. An id lands in ok only after passing
            // all checks, so ok.size() + findings.size() equals cellsById.size().
            for (var en : cellsById.entrySet()) {
                int id = en.getKey();
                long cells = en.getValue();
                String name; BlockState st;
                try {
                    Block blk = BuiltInRegistries.BLOCK.byId(id);
                    name = String.valueOf(BuiltInRegistries.BLOCK.getKey(blk));
                    st = blk.defaultBlockState();
                } catch (Throwable t) {
                    // A lookup that throws is reported under a synthetic name, since no registry
                    // name could be read.
                    findings.add(new Finding(Severity.INVISIBLE, id, "id:" + id, cells,
                            "identifiant absent du registre — le pack de mods a changé depuis la capture"));
                    continue;
                }
                // A non-zero id whose default state is air is reported; id 0 is exempt and
                // continues through the sprite checks.
                if (st.isAir() && id != 0) {
                    findings.add(new Finding(Severity.INVISIBLE, id, "id inconnu:" + id, cells,
                            "absent du registre (résolu en AIR) — ces cellules s'afficheront en vide"));
                    continue;
                }
                // Any block whose default state carries a fluid is audited against the water
                // sprites, whichever fluid it is.
                boolean fluid = !st.getFluidState().isEmpty();
                LodBlockColor.Sprites sp;
                // An exception from sprite resolution is treated like no sprites and leads to an
                // INVISIBLE finding just below.
                try { sp = fluid ? LodBlockColor.waterSprites() : LodBlockColor.spritesOf(st); }
                catch (Throwable t) { sp = null; }
                if (sp == null || sp.top() == null || sp.side() == null) {
                    findings.add(new Finding(Severity.INVISIBLE, id, name, cells, fluid
                            ? "fluide sans texture d'eau dédiée — invisible au LOD"
                            : "aucune texture résolue — le renderer supprimera ces cellules en silence"));
                    continue;
                }
                // This check only runs once both sprites are known to be non-null.
                if (isMissing(sp.top()) || isMissing(sp.side())) {
                    findings.add(new Finding(Severity.SUSPECT, id, name, cells,
                            "texture manquante (damier violet)"));
                    continue;
                }
                // Le nom de la texture semble-t-il correspondre au bloc ?
                String topName = spriteName(sp.top());
                String sideName = spriteName(sp.side());
                // The registry name (e.g. "minecraft:oak_leaves") is matched by substring, so any
                // name containing "leaves", "foliage" or "feuill" counts, tagged or not.
                String lower = name.toLowerCase(Locale.ROOT);
                boolean namedLeaves = lower.contains("leaves") || lower.contains("foliage") || lower.contains("feuill");
                boolean texturedWood = topName.contains("log") || topName.contains("planks")
                        || topName.contains("wood") || topName.contains("stem") || topName.contains("bark");
                // "minecraft:oak_leaves" with top sprite "minecraft:block/spruce_planks" gives
                // words {oak, leaves} against {spruce, planks}. Nothing is shared, so it is
                // flagged. With "oak_log" the shared "oak" lets it pass here; the tag check below
                // can still catch it.
                if (namedLeaves && texturedWood && !shareWord(name, topName)) {
                    findings.add(new Finding(Severity.INVISIBLE, id, name, cells,
                            "FEUILLAGE TEXTURÉ EN BOIS : « " + topName
                                    + " » — c'est la cause des forêts de planches"));
                    continue;
                }
                // Un feuillage doit porter une texture de feuille, une bûche une texture de bois.
                if (st.is(BlockTags.LEAVES)
                        && !(topName.contains("leaves") || topName.contains("foliage"))) {
                    findings.add(new Finding(Severity.WRONG_COLOR, id, name, cells,
                            "feuillage texturé avec « " + topName + " » — ce n'est pas une texture de feuille"));
                    continue;
                }
                // A sprite name containing "log", "stem", "wood" or "bark" is accepted for any
                // block in the LOGS tag.
                if (st.is(BlockTags.LOGS)
                        && !(topName.contains("log") || topName.contains("stem") || topName.contains("wood") || topName.contains("bark"))) {
                    findings.add(new Finding(Severity.SUSPECT, id, name, cells,
                            "bûche texturée avec « " + topName + " » (côté « " + sideName + " »)"));
                    continue;
                }
                // Generic fallback: "minecraft:grass_block" against
                // "minecraft:block/grass_block_top" reduces to {grass} against {grass} because
                // "block" and "top" are stop words, so it passes.
                if (!shareWord(name, topName)) {
                    findings.add(new Finding(Severity.SUSPECT, id, name, cells,
                            "texture sans rapport avec le bloc : « " + topName + " »"));
                    continue;
                }
                // Le feuillage est-il reconnu comme tel par le renderer ?
                if (st.is(BlockTags.LEAVES) && !VoxelLodRenderer.debugIsFoliage(id)) {
                    findings.add(new Finding(Severity.INVISIBLE, id, name, cells,
                            "feuillage NON reconnu par le renderer — rendu en volume plein, texture étirée"
                            + (tagsOk ? "" : " (tags de blocs absents)")));
                    continue;
                }
                // Teinte : un bloc teinté par Minecraft doit l'être chez nous aussi.
                if (!fluid) {
                    // The colour is probed with no level or position and tint index 0. A result of
                    // -1 or an exception counts as untinted, so such blocks are never flagged
                    // here.
                    int probe;
                    try { probe = mc.getBlockColors().getColor(st, null, null, 0); }
                    catch (Throwable t) { probe = -1; }
                    // Only a renderer tint of exactly 0xFFFFFF is treated as "no tint"; any other
                    // value passes.
                    if (probe != -1 && VoxelLodRenderer.debugTintOf(id) == 0xFFFFFF) {
                        findings.add(new Finding(Severity.WRONG_COLOR, id, name, cells,
                                "teinté par le biome mais rendu SANS teinte — texture grise prise pour du bois/de la terre"));
                        continue;
                    }
                }
                ok.add(id);
            }
            // Enum compareTo follows declaration order (INVISIBLE, WRONG_COLOR, SUSPECT); within a
            // severity, larger cell counts come first.
            findings.sort((a, b) -> {
                int c = a.severity().compareTo(b.severity());
                return c != 0 ? c : Long.compare(b.cells(), a.cells());
            });
            // Both counters are read once, so the log line and the report show the same values.
            long dropped = LodTextureAudit.CELLS_DROPPED.get();
            long droppedMesh = LodTextureAudit.MESHES_DROPPED.get();
            LordaTra.LOGGER.info("[LordaTra/Audit] {} chunks · {} types de blocs · {} conformes · {} en défaut · {} cellules et {} maillages abandonnés depuis le démarrage",
                    chunks, cellsById.size(), ok.size(), findings.size(), dropped, droppedMesh);
            // The log lists at most the ten most severe findings; the report lists all of them.
            for (Finding f : findings.subList(0, Math.min(10, findings.size()))) {
                LordaTra.LOGGER.warn("[LordaTra/Audit]   {} {} ({} cellules) — {}",
                        mark(f.severity()), f.name(), f.cells(), f.problem());
            }
            if (findings.isEmpty()) {
                LordaTra.LOGGER.info("[LordaTra/Audit] Aucun défaut de texture. Chaque type de bloc présent dans le LOD a une texture et une teinte valides.");
            }
            // The report reuses the already sorted findings and the counters read above.
            if (writeReport) writeReport(mc, chunks, cellsById, findings, ok.size(), dropped, droppedMesh);
            // The value returned counts block types, not cells.
            return findings.size();
        } catch (Throwable t) {
            LordaTra.LOGGER.warn("[LordaTra/Audit] Échec de l'audit : {}", t.toString());
            return -1;
        }
    }

    /**
     * Failures are logged and swallowed, so a report that cannot be written never changes run's
     * return value.
     */
    private static void writeReport(Minecraft mc, int chunks, Map<Integer, Long> cellsById,
            List<Finding> findings, int okCount, long dropped, long droppedMesh) {
        try {
            Path dir = mc.gameDirectory.toPath().resolve("lordatra").resolve("diag");
            Files.createDirectories(dir);
            // The millisecond timestamp in the name keeps successive audits from overwriting each
            // other.
            Path out = dir.resolve("audit-textures-" + System.currentTimeMillis() + ".txt");
            // Files.newBufferedWriter(Path) encodes in UTF-8, which keeps the accented headings
            // and the "·" separators intact; try-with-resources closes the file even if a write
            // throws.
            try (var w = Files.newBufferedWriter(out)) {
                w.write("LordaTra — audit des textures du LOD\n");
                w.write(chunks + " chunks · " + cellsById.size() + " types de blocs distincts · "
                        + okCount + " conformes · " + findings.size() + " en défaut\n");
                w.write("cellules abandonnées faute de texture : " + dropped
                        + " · maillages abandonnés : " + droppedMesh + "\n\n");
                if (findings.isEmpty()) w.write("Aucun défaut.\n\n");
                else {
                    w.write("=== DÉFAUTS, du plus grave au plus bénin ===\n");
                    for (Finding f : findings) {
                        // Each finding takes two lines: a padded severity, name with id and
                        // cell-count row, then the problem text.
                        w.write(String.format("%-12s %-46s %10d cellules%n   → %s%n",
                                f.severity(), f.name() + " (" + f.blockId() + ")", f.cells(), f.problem()));
                    }
                    w.write("\n");
                }
                w.write("=== TOUS LES TYPES PRÉSENTS ===\n");
                // The tag state is read again at write time, so it can differ from the tagsOk
                // value used during the checks.
                w.write("tags de blocs synchronisés : " + (VoxelLodRenderer.debugTagsReady() ? "OUI" : "NON !!") + "\n\n");
                w.write(String.format("%-8s %-40s %10s  %-30s %-30s %-8s %s%n",
                        "id", "bloc", "cellules", "texture dessus", "texture côté", "teinte", "feuillage?"));
                // Every counted type is listed by descending cell count, including conforming
                // ones, with the same fluid/water sprite choice as run.
                cellsById.entrySet().stream()
                        .sorted((a, b) -> Long.compare(b.getValue(), a.getValue()))
                        .forEach(en -> {
                            try {
                                int id = en.getKey();
                                BlockState st = BuiltInRegistries.BLOCK.byId(id).defaultBlockState();
                                LodBlockColor.Sprites sp;
                                try { sp = st.getFluidState().isEmpty() ? LodBlockColor.spritesOf(st) : LodBlockColor.waterSprites(); }
                                catch (Throwable t) { sp = null; }
                                // The tint prints as #RRGGBB, and the last column reads
                                // "vegetation" when the renderer classes the id as vegetation.
                                // Leaves-tagged ids it does not class that way are marked "FEUILLE
                                // NON VUE".
                                w.write(String.format("%-8d %-40s %10d  %-30s %-30s #%06X %s%n",
                                        id, nameOf(id), en.getValue(), spriteName(sp == null ? null : sp.top()),
                                        spriteName(sp == null ? null : sp.side()),
                                        VoxelLodRenderer.debugTintOf(id),
                                        VoxelLodRenderer.debugIsVegetation(id) ? "vegetation"
                                                : (st.is(BlockTags.LEAVES) ? "FEUILLE NON VUE" : "-")));
                            } catch (Exception ignored) { /* ligne ignorée si illisible */ }
                        });
            }
            LordaTra.LOGGER.info("[LordaTra/Audit] Rapport écrit : {}", out);
        } catch (Throwable t) {
            LordaTra.LOGGER.warn("[LordaTra/Audit] Rapport non écrit : {}", t.toString());
        }
    }

    /**
     * Every label is padded to 11 characters so the logged findings line up.
     */
    private static String mark(Severity s) {
        return switch (s) {
            case INVISIBLE -> "[INVISIBLE]";
            case WRONG_COLOR -> "[COULEUR]  ";
            case SUSPECT -> "[SUSPECT]  ";
        };
    }

    private static boolean isMissing(TextureAtlasSprite sp) {
        // A null sprite counts as not missing; the null case is handled before this is called.
        try { return sp != null && MissingTextureAtlasSprite.getLocation().equals(sp.contents().name()); }
        catch (Throwable t) { return false; } // on ne signale pas un défaut faute de pouvoir lire
    }

    /**
     * La texture a-t-elle un mot en commun avec le nom du bloc ? Heuristique imparfaite,
     * d'où SUSPECT et non INVISIBLE.
     */
    private static boolean shareWord(String blockName, String spriteName) {
        // Only one common word is needed, and an exception counts as a match so that no SUSPECT
        // finding is raised.
        try {
            Set<String> a = words(blockName);
            for (String w : words(spriteName)) if (a.contains(w)) return true;
            return false;
        } catch (Throwable t) {
            return true; // on ne soupçonne pas un défaut faute de pouvoir le mesurer
        }
    }

    /**
     * Words common to many names are dropped so that, for example, two names sharing only
     * "minecraft" or "block" do not count as related.
     */
    private static final Set<String> STOP_WORDS = Set.of(
            "block", "blocks", "minecraft", "top", "side", "bottom", "end", "still", "flow",
            "inner", "outer", "0", "1", "2", "3");

    /**
     * "minecraft:block/oak_log" splits into minecraft, block, oak, log; the stop-word filter
     * leaves {oak, log}. Tokens under three characters are discarded.
     */
    private static Set<String> words(String s) {
        Set<String> out = new HashSet<>();
        for (String w : s.toLowerCase(Locale.ROOT).split("[^a-z0-9]+")) {
            if (w.length() >= 3 && !STOP_WORDS.contains(w)) out.add(w);
        }
        return out;
    }

    /**
     * "—" marks a null sprite and "?" an unreadable one; both appear as-is in the report columns.
     */
    private static String spriteName(TextureAtlasSprite sp) {
        try { return sp == null ? "—" : String.valueOf(sp.contents().name()); }
        catch (Throwable t) { return "?"; }
    }

    /**
     * Falls back to "id:N", the same label run uses when a registry lookup throws.
     */
    private static String nameOf(int id) {
        try { return String.valueOf(BuiltInRegistries.BLOCK.getKey(BuiltInRegistries.BLOCK.byId(id))); }
        catch (Throwable t) { return "id:" + id; }
    }

    /** Compteurs de cellules et de maillages abandonnés — lus par {@link #run}. */
    public static final AtomicLong CELLS_DROPPED = new AtomicLong();
    /**
     * run only calls get() and never resets either counter, so every audit reports a running
     * total. AtomicLong lets increments happen concurrently without locking.
     */
    public static final AtomicLong MESHES_DROPPED = new AtomicLong();
}
