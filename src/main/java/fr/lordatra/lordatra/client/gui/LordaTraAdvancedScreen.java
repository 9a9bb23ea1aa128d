/*
 * Builds an in-game screen of on/off switches over static rendering, map and camera flags, grouped
 * into named categories and laid out as a scrollable grid. Each click flips a flag through its
 * getter/setter pair, records the choice in the config under a key derived from the label, asks
 * the voxel renderer for a full rebuild when the toggle says so, and rebuilds the widgets so the
 * labels show the new state. Scrolling shifts the grid and re-runs init, which only creates
 * buttons that overlap the visible band, while render repeats the same layout arithmetic to draw
 * category titles, hover help and the scrollbar. A preset button and the static applySaved write
 * and restore the same flags through the same label-derived keys.
 */
package fr.lordatra.lordatra.client.gui;

import fr.lordatra.lordatra.LordaTra;
import fr.lordatra.lordatra.client.LordaTraConfig;
import fr.lordatra.lordatra.client.lod.HandBob;
import fr.lordatra.lordatra.client.lod.LodDiagnostic;
import fr.lordatra.lordatra.client.lod.LodFog;
import fr.lordatra.lordatra.client.lod.LodLightPass;
import fr.lordatra.lordatra.client.lod.LodMapFocus;
import fr.lordatra.lordatra.client.lod.LodMeshBuilder;
import fr.lordatra.lordatra.client.lod.LodPregenScheduler;
import fr.lordatra.lordatra.client.lod.LodPrototypeRenderer;
import fr.lordatra.lordatra.client.lod.LodTextureAudit;
import fr.lordatra.lordatra.client.lod.ServerLodReceiver;
import fr.lordatra.lordatra.client.lod.SurfaceMapLayer;
import fr.lordatra.lordatra.client.lod.ViewBobLock;
import fr.lordatra.lordatra.client.lod.VoxelLodRenderer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Options avancées — regroupe les interrupteurs d'expérimentation du client, pour que
 * l'utilisateur puisse les basculer en jeu sans recompiler. Chaque bouton affiche ✔/✘,
 * bascule immédiatement, et appelle {@link VoxelLodRenderer#requestFullRebuild()} quand
 * le flag n'a d'effet qu'après un rebuild complet (voir {@code rebuild} ci-dessous).
 */
public class LordaTraAdvancedScreen extends Screen {

    /**
     * Screen shown again by the back button and by onClose.
     */
    private final Screen parent;

    /**
     * Une case à cocher : libellé, accesseur get/set du flag statique, et si la bascule
     * doit déclencher un rebuild complet du LOD (certains flags n'ont d'effet que reconstruits).
     */
    private record Toggle(String label, String help,
                          java.util.function.BooleanSupplier get,
                          java.util.function.Consumer<Boolean> set,
                          boolean rebuild) {}

    /**
     * Array order does not drive the layout; CATEGORIES does, by label. Labels act as identifiers:
     * byLabel, SAFE_PRESET, FORCED_ONCE and the config key from key() all look toggles up by
     * label. Renaming one therefore detaches its saved value and its preset entry, and two labels
     * differing only in accents or punctuation would share a config key.
     */
    private static final Toggle[] TOGGLES = {
            new Toggle("LOD voxel",
                    "Coupe TOUT le terrain lointain. Le test à faire en premier : le défaut vient-il du LOD ?",
                    () -> VoxelLodRenderer.ENABLED, v -> VoxelLodRenderer.ENABLED = v, false),
            new Toggle("Peinture (ancien LOD)",
                    "Second renderer du terrain lointain, antérieur au voxel. Il tourne EN PLUS du voxel depuis toujours — coupez-le pour voir ce que le voxel fait seul.",
                    () -> LodPrototypeRenderer.ENABLED, v -> LodPrototypeRenderer.ENABLED = v, true),
            new Toggle("Batching", "Regroupe les chunks lointains par région. Coupé : un dessin par chunk (lent).",
                    () -> VoxelLodRenderer.BATCHING_ENABLED, v -> VoxelLodRenderer.BATCHING_ENABLED = v, true),
            new Toggle("Dessin groupé", "Applique le shader une fois par lot. Mesuré : pire image 146 ms → 34 ms. À ne couper qu'en cas de souci.",
                    VoxelLodRenderer::isBatchDrawEnabled, VoxelLodRenderer::setBatchDrawEnabled, false),
            new Toggle("Paliers linéaires", "Détail qui décroît d'un cran par anneau. Coupé : anciens paliers doublants.",
                    () -> VoxelLodRenderer.TIER_LINEAR_ENABLED, v -> VoxelLodRenderer.TIER_LINEAR_ENABLED = v, true),
            new Toggle("Fusion régions", "Regroupe les chunks lointains. Coupé : plus de détail, beaucoup plus coûteux.",
                    () -> VoxelLodRenderer.REGION_MERGE_ENABLED, v -> VoxelLodRenderer.REGION_MERGE_ENABLED = v, true),
            new Toggle("Super-régions", "Regroupe 32×32 chunks en un seul dessin, au très lointain.",
                    () -> VoxelLodRenderer.SUPER_REGIONS_ENABLED, v -> VoxelLodRenderer.SUPER_REGIONS_ENABLED = v, true),
            new Toggle("Regroupement agressif",
                    "Les super-régions prennent le relais dès 48 chunks au lieu de 96 : environ 3× moins de dessins. "
                            + "Prix possible : palier de détail plus grossier plus près. À juger à l'œil.",
                    () -> VoxelLodRenderer.AGGRESSIVE_BATCHING, v -> VoxelLodRenderer.AGGRESSIVE_BATCHING = v, false),
            new Toggle("Détail au zoom",
                    "§cTRÈS COÛTEUX.§r À la lunette, le terrain lointain s'affine pour rester net. "
                            + "Prix mesuré chez Kestrel : quelques FPS tant que la lunette est levée — affiner 3× "
                            + "traite ~9× plus de terrain. Utile pour une capture immobile, à laisser coupé pour jouer.",
                    () -> VoxelLodRenderer.ZOOM_DETAIL, v -> VoxelLodRenderer.ZOOM_DETAIL = v, false),
            new Toggle("Cône resserré",
                    "Le terrain très lointain n'est traité que dans 75° autour du regard, au lieu de 100°. Le champ "
                            + "réel n'en fait que 51° : on dessinait deux fois trop. Coupé : ancienne marge très large "
                            + "(à couper si du terrain lointain se met à clignoter au bord de l'écran).",
                    () -> VoxelLodRenderer.TIGHT_VIEW_CONE, v -> VoxelLodRenderer.TIGHT_VIEW_CONE = v, false),
            new Toggle("Ne rien refaire derrière soi",
                    "Le terrain situé derrière le joueur n'est plus rafraîchi ni changé de palier : il est gardé tel quel. "
                            + "Il n'est de toute façon pas affiché. Rien n'est dégradé et rien n'est effacé — un demi-tour "
                            + "retrouve le terrain intact, simplement affiné après coup.",
                    () -> VoxelLodRenderer.LAZY_OFFSCREEN_BUILD, v -> VoxelLodRenderer.LAZY_OFFSCREEN_BUILD = v, false),
            new Toggle("Lointain allégé", "Le détail décroît 2× plus vite avec la distance. Suspect n°1 des effondrements d'FPS : à 64 chunks, le terrain est encore rendu presque bloc par bloc. Le proche ne change pas.",
                    () -> VoxelLodRenderer.LIGHT_FAR_DETAIL, v -> VoxelLodRenderer.LIGHT_FAR_DETAIL = v, true),
            new Toggle("Fusion couleur lointain", "Fusionne les cellules lointaines par couleur, pas par bloc. Coupé : moins de fusion, plus de dessins.",
                    () -> VoxelLodRenderer.FAR_COLOR_MERGE, v -> VoxelLodRenderer.FAR_COLOR_MERGE = v, true),
            new Toggle("Jupes", "Épaisseur sous les surfaces lointaines. Suspect n°1 des colonnes brunes en forêt.",
                    () -> VoxelLodRenderer.MERGED_SKIRTS, v -> VoxelLodRenderer.MERGED_SKIRTS = v, true),
            new Toggle("Feuillage fusionné", "Canopée d'un arbre en un seul volume. Coupé : plus fidèle, plus lourd.",
                    () -> VoxelLodRenderer.MERGE_FOLIAGE_FAR, v -> VoxelLodRenderer.MERGE_FOLIAGE_FAR = v, true),
            new Toggle("Dessous du terrain peint", "Ferme la face du dessous du terrain lointain. À essayer si on voit le ciel SOUS une île flottante.",
                    () -> LodMeshBuilder.PAINT_UNDERSIDE, v -> LodMeshBuilder.PAINT_UNDERSIDE = v, true),
            new Toggle("Océan de fond", "Plan d'eau là où rien n'est encore connu. Évite la sensation de vide.",
                    () -> VoxelLodRenderer.VOID_FILL_ENABLED, v -> VoxelLodRenderer.VOID_FILL_ENABLED = v, false),
            new Toggle("Teinte par biome", "Feuillage teinté selon le biome du terrain. Coupé : selon le biome où vous êtes.",
                    () -> VoxelLodRenderer.BIOME_TINT, v -> VoxelLodRenderer.BIOME_TINT = v, true),
            new Toggle("Apparition en douceur", "Le terrain lointain remonte à sa place au lieu de surgir d'un coup. Purement esthétique, aucun coût. Marche sous shaderpack (aucun shader impliqué).",
                    () -> VoxelLodRenderer.SMOOTH_REVEAL, v -> VoxelLodRenderer.SMOOTH_REVEAL = v, false),
            new Toggle("Apparition en vague", "À la connexion, le terrain lointain se dévoile du centre vers l'horizon en une dizaine de secondes. Étale aussi le travail de construction : moins d'à-coups à l'arrivée.",
                    () -> VoxelLodRenderer.REVEAL_ANIMATION, v -> VoxelLodRenderer.REVEAL_ANIMATION = v, false),
            new Toggle("Normales Iris", "Éclairage correct sous shaderpack. À couper si le rendu part en vrille.",
                    () -> VoxelLodRenderer.IRIS_NORMALS, v -> VoxelLodRenderer.IRIS_NORMALS = v, true),
            new Toggle("Saut des ombres", "Le LOD ignore la passe d'ombres du shaderpack. Gain de performances.",
                    () -> VoxelLodRenderer.SKIP_LOD_IN_SHADOW_PASS, v -> VoxelLodRenderer.SKIP_LOD_IN_SHADOW_PASS = v, false),
            new Toggle("Peinture éclairée",
                    "La peinture passe dans un programme éclairé (gbuffers_textured_lit) : le lointain n'est plus en plein jour la nuit. "
                            + "Sans effet sous les packs qui remplacent la lightmap (Rethinking Voxels).",
                    () -> LodLightPass.ENABLED, v -> LodLightPass.ENABLED = v, false),
            new Toggle("Jour/nuit LOD", "Assombrit le LOD la nuit sous shaderpack. Coupé : LOD toujours en plein jour.",
                    () -> VoxelLodRenderer.LOD_DAYNIGHT, v -> VoxelLodRenderer.LOD_DAYNIGHT = v, false),
            new Toggle("Brouillard LOD", "Fond l'horizon dans le ciel. Coupé : le terrain lointain s'arrête net.",
                    () -> LodFog.ENABLED, v -> LodFog.ENABLED = v, false),
            new Toggle("Verrou oscillation", "Maintient l'oscillation de vue de Minecraft DÉSACTIVÉE. "
                    + "C'est elle qui fait onduler le terrain lointain, car le LOD ne la reçoit pas. "
                    + "Coupez ce verrou pour récupérer le balancement de la marche — et l'ondulation avec.",
                    () -> ViewBobLock.ENABLED, v -> ViewBobLock.ENABLED = v, false),
            new Toggle("Animation de la main", "Rend le balancement de la main quand vous marchez. "
                    + "Le verrou d'oscillation le supprimait avec celui de la caméra, alors qu'il n'y "
                    + "était pour rien. N'affecte que ce que vous tenez.",
                    () -> HandBob.ENABLED, v -> HandBob.ENABLED = v, false),
            new Toggle("Oscillation du LOD", "Applique au terrain lointain le balancement de la marche, "
                    + "que Minecraft ne lui transmet pas. Coupée : le lointain reste immobile pendant "
                    + "que le monde tangue — c'est l'ondulation d'origine.",
                    () -> VoxelLodRenderer.LOD_VIEW_BOB, v -> VoxelLodRenderer.LOD_VIEW_BOB = v, false),
            new Toggle("Carte détaillée",
                    "La carte garde sur votre disque, bloc par bloc, tout ce que vous avez vu une fois — et "
                            + "ne l'oublie plus. Sans elle, la carte lit le cache du terrain lointain, qui efface "
                            + "les zones que vous quittez. Occupe de la place sur le disque, proportionnelle à "
                            + "ce que vous explorez.",
                    () -> SurfaceMapLayer.ENABLED, v -> SurfaceMapLayer.ENABLED = v, false),
            new Toggle("Affinage à la demande",
                    "Quand vous regardez une zone sur la grande carte, LordaTra demande au serveur les détails "
                            + "de cette zone — même si vous n'y êtes jamais allé. Les pavés de 8 blocs se "
                            + "remplacent alors par du terrain au bloc près. Coupé : seules les zones que vous "
                            + "visitez physiquement s'affinent.",
                    () -> LodMapFocus.ENABLED, v -> LodMapFocus.ENABLED = v, false),
            new Toggle("Radar d'entités",
                    "Joueurs, animaux et monstres sur les cartes. Limité à votre distance de rendu : "
                            + "le client ne connaît pas les créatures au-delà.",
                    () -> LodMapEntities.ENABLED, v -> LodMapEntities.ENABLED = v, false),
            new Toggle("Radar : hostiles",
                    "Affiche les monstres. Voir les hostiles à travers les murs est un avantage de jeu — "
                            + "à couper sur un serveur où c'est mal vu.",
                    () -> LodMapEntities.SHOW_HOSTILE, v -> LodMapEntities.SHOW_HOSTILE = v, false),
            new Toggle("Points de repère",
                    "Affiche les repères posés au clic droit sur la grande carte.",
                    () -> LodWaypoints.ENABLED, v -> LodWaypoints.ENABLED = v, false),
            new Toggle("Repères dans le monde",
                    "Affiche les points de repère en jeu, avec leur nom et la distance. Visibles "
                            + "à travers le relief — c'est le principe d'un repère.",
                    () -> WaypointHud.ENABLED, v -> WaypointHud.ENABLED = v, false),
            new Toggle("Distance stable", "Empêche le régulateur de distance d'osciller. Coupée : ancien comportement (terrain qui clignote).",
                    () -> VoxelLodRenderer.STABLE_DISTANCE, v -> VoxelLodRenderer.STABLE_DISTANCE = v, false),
            new Toggle("Reconstruction paresseuse", "Le terrain lointain se reconstruit moins souvent. Vise les à-coups (envois GPU), pas la moyenne.",
                    () -> VoxelLodRenderer.LAZY_FAR_REBUILD, v -> VoxelLodRenderer.LAZY_FAR_REBUILD = v, false),
            new Toggle("LOD jamais effacé", "Le terrain lointain reste dessiné sous les vrais chunks au lieu de s'effacer. Supprime la vague qui balaie l'écran quand on marche. Coupé : ancien comportement.",
                    () -> VoxelLodRenderer.ALWAYS_DRAW_LOD, v -> VoxelLodRenderer.ALWAYS_DRAW_LOD = v, false),
            new Toggle("Réparer régions vides", "Corrige les régions marquées 'a des données' mais vides. Suspect n°1 des trous permanents dans le terrain.",
                    () -> VoxelLodRenderer.HEAL_EMPTY_REGIONS, v -> VoxelLodRenderer.HEAL_EMPTY_REGIONS = v, false),
            new Toggle("Horizon LOD auto", "Fait varier la DISTANCE DU TERRAIN LOINTAIN selon les FPS. "
                    + "À ne pas confondre avec « RD auto », qui touche la distance de rendu de Minecraft.",
                    () -> VoxelLodRenderer.AUTO_DISTANCE, v -> VoxelLodRenderer.AUTO_DISTANCE = v, false),
            new Toggle("Terrain prédit", "Le client fabrique le terrain que le serveur n'a pas envoyé.",
                    () -> LodPregenScheduler.VOXELIZE_PAINT, v -> LodPregenScheduler.VOXELIZE_PAINT = v, false),
            new Toggle("TEST : tout dessiner",
                    "Diagnostic. Coupe TOUT le tri de visibilité du terrain lointain. Si l'ondulation "
                            + "disparaît, c'est une décision d'affichage ; si elle reste, ce n'est pas du tout ça.",
                    () -> VoxelLodRenderer.DRAW_EVERYTHING, v -> VoxelLodRenderer.DRAW_EVERYTHING = v, false),
            new Toggle("Brouillard TEST",
                    "Diagnostic : impose un fondu de 0 à 200 blocs. Si l'écran ne change pas, le brouillard "
                            + "n'atteint pas notre terrain — c'est un problème de chemin de rendu, pas de réglage.",
                    () -> LodFog.TEST_EXTREME, v -> LodFog.TEST_EXTREME = v, false),
            new Toggle("Sonde à trous",
                    "Enregistre les régions qui ne dessinent RIEN. Allumer, regarder le trou, puis cliquer "
                            + "sur le bouton de relevé.",
                    () -> VoxelLodRenderer.HOLE_PROBE, v -> VoxelLodRenderer.HOLE_PROBE = v, false),
            new Toggle("Hybride peinture→voxel", "EXPÉRIMENTAL, très coûteux : la peinture du serveur devient du terrain texturé.",
                    () -> ServerLodReceiver.BRIDGE_SERVER_PAINT, v -> ServerLodReceiver.BRIDGE_SERVER_PAINT = v, true),
    };

    /**
     * Une catégorie regroupe des bascules de {@link #TOGGLES} par leur libellé. Un libellé
     * inconnu est simplement ignoré à l'affichage.
     */
    private record Category(String name, String... labels) {}

    /**
     * Linear scan returning the first toggle whose label matches exactly, or null. Every caller
     * skips a null result.
     */
    private static Toggle byLabel(String label) {
        for (Toggle t : TOGGLES) if (t.label().equals(label)) return t;
        return null;
    }

    /**
     * The order of categories, and of labels inside each one, is the on-screen order. A toggle
     * listed in no category gets no button but is still handled by applySafePreset and applySaved.
     * The name "Diagnostic" is matched literally in init and render to append the tool buttons to
     * that block.
     */
    private static final Category[] CATEGORIES = {
            new Category("Rendu principal",
                    "LOD voxel", "Peinture (ancien LOD)", "Batching", "Dessin groupé"),
            new Category("Niveau de détail",
                    "Paliers linéaires", "Fusion régions", "Super-régions", "Regroupement agressif",
                    "Détail au zoom", "Cône resserré", "Ne rien refaire derrière soi",
                    "Lointain allégé", "Fusion couleur lointain"),
            new Category("Aspect du terrain",
                    "Jupes", "Feuillage fusionné", "Dessous du terrain peint",
                    "Océan de fond", "Teinte par biome", "Apparition en douceur", "Apparition en vague"),
            new Category("Lumière et shaders",
                    "Normales Iris", "Saut des ombres", "Peinture éclairée", "Jour/nuit LOD", "Brouillard LOD"),
            new Category("Caméra",
                    "Verrou oscillation", "Animation de la main", "Oscillation du LOD"),
            new Category("Cartes et repères",
                    "Carte détaillée", "Affinage à la demande", "Radar d'entités", "Radar : hostiles",
                    "Points de repère", "Repères dans le monde"),
            new Category("Distance et mémoire",
                    "Distance stable", "Reconstruction paresseuse", "LOD jamais effacé",
                    "Réparer régions vides", "Horizon LOD auto", "Terrain prédit"),
            new Category("Diagnostic",
                    "TEST : tout dessiner", "Brouillard TEST", "Sonde à trous", "Hybride peinture→voxel"),
    };

    // ── Défilement ───────────────────────────────────────────────────────────
    /** Position de défilement courante et hauteur totale du contenu. */
    private int scroll = 0;
    /**
     * Filled in by init as the full height of all category blocks. It stays 0 before the first
     * init, so mouseScrolled and the scrollbar treat the content as fitting.
     */
    private int contentH = 0;
    /** Zone réellement affichable (entre le titre et les boutons du bas). */
    private int viewTop = 0;
    /**
     * Both bounds are recomputed in each init from the current screen height.
     */
    private int viewBottom = 0;

    private static final int BTN_H = 18;
    private static final int GAP = 4;
    /**
     * Minimum column width, used only to decide how many columns fit. The actual column width is
     * then stretched to fill the button area.
     */
    private static final int COL_W = 168;
    /**
     * Width reserved to the left of the grid for category titles.
     */
    private static final int LABEL_W = 132;

    public LordaTraAdvancedScreen(Screen parent) {
        // Section-sign codes in the title set colour and bold. render draws the title at y = 14.
        super(Component.literal("§b§lLordaTra §r§7— Options avancées"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // 46 leaves room for the title at y = 14 and the subtitle at y = 28.
        viewTop = 46;
        // Leaves a band below the view for the help line at viewBottom + 10 and the bottom buttons
        // at height - 46.
        viewBottom = height - 74;

        // Button area width is capped at 340 and shrinks on narrow windows. With width 854:
        // min(340, 854 - 132 - 40) = 340.
        int btnAreaW = Math.min(340, width - LABEL_W - 40);
        // Counts how many COL_W columns plus gaps fit, with at least 1. For 340: (340 + 4) / (168
        // + 4) = 2 columns. For width 480 the area is 308, giving one column.
        int cols = Math.max(1, (btnAreaW + GAP) / (COL_W + GAP));
        // With 2 columns of a 340 area: (340 - 4) / 2 = 168 pixels each.
        int colW = (btnAreaW - (cols - 1) * GAP) / cols;
        // Centres the title column and the grid together. With width 854: left = 427 - 472 / 2 =
        // 191, so btnLeft = 323.
        int left = width / 2 - (LABEL_W + btnAreaW) / 2;
        int btnLeft = left + LABEL_W;

        // Content starts shifted up by the scroll offset. render uses the same origin, so its
        // titles line up with these buttons.
        int y = viewTop - scroll;
        for (Category c : CATEGORIES) {
            // Les outils de diagnostic rejoignent la grille après les bascules de leur catégorie.
            Tool[] tools = "Diagnostic".equals(c.name()) ? diagnosticTools() : new Tool[0];
            int cells = c.labels().length + tools.length;
            // Ceiling division. For example, 9 labels over 2 columns give (9 + 1) / 2 = 5 rows.
            int rowsInCat = (cells + cols - 1) / cols;

            // The grid position comes from the index within the category, not from TOGGLES. An
            // unknown label therefore leaves an empty cell rather than closing the gap.
            for (int i = 0; i < c.labels().length; i++) {
                Toggle t = byLabel(c.labels()[i]);
                if (t == null) continue;
                int bx = btnLeft + (i % cols) * (colW + GAP);
                int by = y + (i / cols) * (BTN_H + GAP);
                // Only buttons overlapping the visible band are created. One straddling an edge is
                // created whole, and scrolling brings the rest in through rebuildWidgets.
                if (by + BTN_H < viewTop || by > viewBottom) continue;
                addRenderableWidget(Button.builder(label(t), btn -> {
                            // Reads the flag at click time rather than trusting the button text,
                            // so a change made elsewhere is taken into account.
                            boolean nv = !t.get().getAsBoolean();
                            t.set().accept(nv);
                            // Persiste ce réglage avancé dans la config, identifié par une clé tirée
                            // de son libellé, pour le retrouver au prochain lancement. Les flags statiques
                            // sont la source de vérité de l'effet, la config ne fait que mémoriser le choix.
                            try { LordaTraConfig.get().setAdvanced(key(t.label()), nv); } catch (Throwable ignored) {}
                            // Certains flags n'ont d'effet qu'à un rebuild complet du LOD :
                            // on le déclenche tout de suite.
                            if (t.rebuild()) {
                                VoxelLodRenderer.requestFullRebuild();
                            }
                            // rebuildWidgets clears the widgets and re-runs init, which is the
                            // only place labels are computed. Without it the tick or cross would
                            // stay stale until the next scroll or resize.
                            rebuildWidgets();
                        }).bounds(bx, by, colW, BTN_H).build());
            }
            // Les outils s'intègrent après les bascules, sur la même grille que le reste.
            for (int k = 0; k < tools.length; k++) {
                // Tool indices continue after the toggles, so tools fill the remaining cells. In
                // "Diagnostic" with 4 labels and 2 columns, the three tools take indices 4, 5 and
                // 6, which are row 2 (both cells) and row 3 (first cell).
                int i = c.labels().length + k;
                int bx = btnLeft + (i % cols) * (colW + GAP);
                int by = y + (i / cols) * (BTN_H + GAP);
                if (by + BTN_H < viewTop || by > viewBottom) continue;
                Tool tool = tools[k];
                // Tools carry no state. A click only runs the action, with nothing persisted, no
                // rebuild and no widget refresh.
                addRenderableWidget(Button.builder(Component.literal(tool.label()), btn -> tool.run().run())
                        .bounds(bx, by, colW, BTN_H).build());
            }
            // Moves to the next category: its rows at 22 pixels each (BTN_H + GAP), plus 10 pixels
            // of spacing.
            y += rowsInCat * (BTN_H + GAP) + 10;
        }
        // Undoing the initial offset gives the total content height, independent of the scroll.
        // For example, 5 rows plus the 10 spacing is 120 pixels for that block alone.
        contentH = y + scroll - viewTop;

        // The bottom buttons sit at a fixed height and are not affected by scroll.
        int by = height - 46;
        int cx = width / 2;
        addRenderableWidget(Button.builder(Component.literal("§a✔ Préréglage sûr"), b -> {
            // Applies the preset and reports how many settings were written. The chat message is
            // only sent when a player exists.
            int n = applySafePreset();
            if (minecraft != null && minecraft.player != null) {
                minecraft.player.displayClientMessage(
                        Component.literal("§a[LordaTra] Préréglage sûr appliqué — " + n
                                + " réglages posés, LOD en reconstruction."), false);
            }
            // Refreshes every label, since the preset may have flipped many flags at once.
            rebuildWidgets();
        }).bounds(cx - 170, by, 165, BTN_H + 2).build());
        addRenderableWidget(Button.builder(Component.literal("Retour"), b -> minecraft.setScreen(parent))
                .bounds(cx + 5, by, 165, BTN_H + 2).build());
    }

    /** Action rangée dans une catégorie — un bouton comme une bascule, sans faux état. */
    private record Tool(String label, Runnable run) {}

    /**
     * Creates a new array on each init. render reserves exactly three extra cells for
     * "Diagnostic", so adding or removing a tool here needs the matching change there.
     */
    private Tool[] diagnosticTools() {
        return new Tool[]{
                new Tool("§c\uD83D\uDD73 Relevé des trous → log", () -> {
                    // Only writes the hole report to the log, then tells the player where to look.
                    // It is meant to be used after switching on the hole-probe toggle.
                    VoxelLodRenderer.dumpHoles();
                    if (minecraft != null && minecraft.player != null) {
                        minecraft.player.displayClientMessage(
                                Component.literal("§e[LordaTra] Relevé des trous écrit dans le log."), false);
                    }
                }),
                new Tool("§e\uD83D\uDD0D Diagnostic LOD → fichier", () -> LodDiagnostic.dump()),
                new Tool("§a✓ Audit des textures", () -> {
                    // A negative result means the audit failed, zero means no defect, and a
                    // positive value is the number of block types in defect. Each of the three
                    // cases picks its own chat message below.
                    int bad = LodTextureAudit.run(true);
                    if (minecraft != null && minecraft.player != null) {
                        minecraft.player.displayClientMessage(Component.literal(
                                bad < 0 ? "§c[LordaTra] Audit en échec — voir le log."
                                        : bad == 0 ? "§a[LordaTra] Audit : aucun défaut de texture."
                                        : "§e[LordaTra] Audit : " + bad + " type(s) de bloc en défaut — "
                                                + "rapport dans lordatra/diag."), false);
                    }
                }),
        };
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double dx, double dy) {
        // Largest useful offset: content height minus the visible band (height - 120). When the
        // content fits, it is 0 and the wheel is handed to the parent class.
        int max = Math.max(0, contentH - (viewBottom - viewTop));
        if (max > 0) {
            int before = scroll;
            // Each wheel notch moves 24 pixels. A positive dy (wheel up) lowers the offset, and
            // the result is clamped to [0, max]. Example: scroll 30, dy = 1 gives 6; scroll 10, dy
            // = 1 gives 0.
            scroll = Math.max(0, Math.min(max, scroll - (int) (dy * 24)));
            // Widgets are rebuilt and the event consumed only when the offset actually moved. At
            // either end the event falls through to super.
            if (scroll != before) {
                rebuildWidgets();
                return true;
            }
        }
        return super.mouseScrolled(mx, my, dx, dy);
    }

    // ── Préréglage sûr ───────────────────────────────────────────────────────
    //
    // Valeur de référence de chaque bascule. Le bouton pose ces valeurs, puis remet aussi
    // quelques réglages de la configuration principale à une valeur connue.
    private static final java.util.Map<String, Boolean> SAFE_PRESET = java.util.Map.ofEntries(
            // Rendu principal — tout allumé
            java.util.Map.entry("LOD voxel", true),
            java.util.Map.entry("Peinture (ancien LOD)", true),
            java.util.Map.entry("Batching", true),
            java.util.Map.entry("Dessin groupé", true),
            // Détail : tous allumés sauf le zoom, trop coûteux
            java.util.Map.entry("Paliers linéaires", true),
            java.util.Map.entry("Fusion régions", true),
            java.util.Map.entry("Super-régions", true),
            java.util.Map.entry("Regroupement agressif", true),
            java.util.Map.entry("Détail au zoom", false),
            java.util.Map.entry("Cône resserré", true),
            java.util.Map.entry("Ne rien refaire derrière soi", true),
            java.util.Map.entry("Lointain allégé", true),
            java.util.Map.entry("Fusion couleur lointain", true),
            java.util.Map.entry("Jupes", true),
            java.util.Map.entry("Feuillage fusionné", true),
            java.util.Map.entry("Dessous du terrain peint", true),
            // Apparence
            java.util.Map.entry("Océan de fond", true),
            java.util.Map.entry("Teinte par biome", true),
            java.util.Map.entry("Apparition en douceur", true),
            java.util.Map.entry("Apparition en vague", true),  // lancée à la connexion — purement visuel
            // Éclairage : tout allumé
            java.util.Map.entry("Normales Iris", true),
            java.util.Map.entry("Saut des ombres", true),
            java.util.Map.entry("Peinture éclairée", true),
            java.util.Map.entry("Jour/nuit LOD", true),
            java.util.Map.entry("Brouillard LOD", true),
            // Caméra : tout allumé
            java.util.Map.entry("Verrou oscillation", true),
            java.util.Map.entry("Animation de la main", true),
            java.util.Map.entry("Oscillation du LOD", true),
            // Cartes : tout allumé
            java.util.Map.entry("Carte détaillée", true),
            java.util.Map.entry("Affinage à la demande", true),
            java.util.Map.entry("Radar d'entités", true),
            java.util.Map.entry("Radar : hostiles", true),
            java.util.Map.entry("Points de repère", true),
            java.util.Map.entry("Repères dans le monde", true),
            // Distance et mémoire
            java.util.Map.entry("Distance stable", true),
            java.util.Map.entry("Reconstruction paresseuse", true),
            java.util.Map.entry("LOD jamais effacé", false),
            java.util.Map.entry("Réparer régions vides", true),
            java.util.Map.entry("Horizon LOD auto", false),
            java.util.Map.entry("Terrain prédit", false),
            // Diagnostic : coupé
            java.util.Map.entry("TEST : tout dessiner", false),
            java.util.Map.entry("Brouillard TEST", false),
            // Opt-in explicite (coûteux ou expérimental)
            java.util.Map.entry("Sonde à trous", false),
            java.util.Map.entry("Hybride peinture→voxel", false)
    );

    /** @return le nombre de réglages posés. */
    private static int applySafePreset() {
        int n = 0;
        for (Toggle t : TOGGLES) {
            // Looks up the reference value by exact label. Map.ofEntries would have thrown at
            // class load on a duplicate key, so each label has at most one value.
            Boolean want = SAFE_PRESET.get(t.label());
            if (want == null) {
                // Un réglage sans valeur de référence n'est pas touché : on le signale.
                LordaTra.LOGGER.warn("[LordaTra/Préréglage] La bascule « {} » n'a pas de valeur de "
                        + "référence — laissée telle quelle.", t.label());
                continue;
            }
            // Flags are only written when they differ, but the value is persisted either way so
            // the config matches the preset.
            if (t.get().getAsBoolean() != want) {
                t.set().accept(want);
            }
            try {
                LordaTraConfig.get().setAdvanced(key(t.label()), want);
            } catch (Throwable ignored) {}
            // Counts every toggle that has a reference value, whether or not it changed.
            n++;
        }
        // Et le reste de la grille principale, remis à une valeur connue.
        try {
            // If getting the config or any setter throws, the rest of this block is skipped and
            // the 6 is not added. The returned count then covers only the toggles.
            LordaTraConfig cfg = LordaTraConfig.get();
            cfg.setLodEnabled(true);
            cfg.setLodDetailTiers(true);
            cfg.setLodTextured(true);
            cfg.setFogStartPercent(45);
            cfg.setAutoRenderDistance(true);
            cfg.setLodViewDistance(256);
            // Adds one for each of the six main-config settings written just above.
            n += 6;
        } catch (Throwable ignored) {}
        // A single full rebuild covers all flags at once, whatever each toggle's own rebuild field
        // says.
        VoxelLodRenderer.requestFullRebuild();
        return n;
    }

    // ── Persistance des réglages avancés ─────────────────────────────────────
    //
    // La clé de chaque réglage est tirée de son libellé. Les flags restent l'unique source
    // de vérité du COMPORTEMENT : on mémorise seulement le choix de l'utilisateur.

    /** Identifiant d'un réglage : son libellé, en minuscules, sans accents, séparateurs → underscore. */
    private static String key(String label) {
        // NFD splits accented letters into a base letter plus combining marks, which \p{M} then
        // removes.
        String s = java.text.Normalizer.normalize(label, java.text.Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "").toLowerCase(java.util.Locale.ROOT);
        // Runs of anything other than lowercase letters and digits become one underscore, and
        // leading or trailing underscores are trimmed. "Radar : hostiles" becomes
        // "radar_hostiles", and "Jour/nuit LOD" becomes "jour_nuit_lod".
        return s.replaceAll("[^a-z0-9]+", "_").replaceAll("^_|_$", "");
    }

    /**
     * Valeurs imposées une seule fois au démarrage, pour des réglages désignés comme cause d'un défaut.
     *
     * <p>Appliquées UNE seule fois, puis écartées par un drapeau dans la config. Si vous rallumez
     * le réglage dans les options avancées, il le reste.
     */
    private static final java.util.Map<String, Boolean> FORCED_ONCE = java.util.Map.of(
            "Horizon LOD auto", false
    );
    /** Posé une fois FORCED_ONCE appliqué : les réglages forcés redeviennent modifiables. */
    private static final String FORCED_MARK = "forcage_20260830";

    /**
     * Lecture de démarrage : ré-applique aux flags les réglages avancés mémorisés.
     *
     * <p>Les réglages de {@link #FORCED_ONCE} sont remis à leur valeur sûre une seule fois,
     * tant que {@link #FORCED_MARK} n'est pas posé, puis laissés à la main de l'utilisateur.
     */
    public static void applySaved() {
        // Everything runs inside one catch. If LordaTraConfig.get() fails, every flag keeps its
        // static default value.
        try {
            LordaTraConfig cfg = LordaTraConfig.get();
            // Déjà forcé lors d'un lancement précédent ? Alors l'utilisateur redevient maître
            // de ces réglages, on ne les rabat plus.
            boolean alreadyForced = Boolean.TRUE.equals(cfg.getAdvanced(FORCED_MARK));
            // Counts flags actually written from the config, forced ones included, for the summary
            // log line.
            int n = 0;
            for (Toggle t : TOGGLES) {
                Boolean v = cfg.getAdvanced(key(t.label()));
                // Once the mark is set, no value is forced any longer and every toggle follows its
                // saved value.
                Boolean forced = alreadyForced ? null : FORCED_ONCE.get(t.label());
                // On the first run, "Horizon LOD auto" saved as true or absent is set to false and
                // persisted with a log line. If it is already saved as false, the plain branch
                // below applies it.
                if (forced != null && !forced.equals(v)) {
                    // État sûr UNE fois, journalisé ; le réglage redevient ensuite ordinaire.
                    try {
                        t.set().accept(forced);
                        cfg.setAdvanced(key(t.label()), forced);
                        LordaTra.LOGGER.info("[LordaTra/Options] « {} » remis à {} — ce réglage a été "
                                + "identifié comme la cause de l'ondulation du terrain "
                                + "lointain. Vous pouvez le rallumer dans les options "
                                + "avancées.", t.label(), forced);
                        n++;
                    } catch (Throwable ignored) {}
                } else if (v != null) {
                    // A toggle with no saved value keeps its static default. A setter that throws
                    // only skips that toggle.
                    try { t.set().accept(v); n++; } catch (Throwable ignored) {}
                }
            }
            // On note d'avoir fait ce forçage : aux lancements suivants, vos réglages seront
            // respectés tels que vous les laissez.
            if (!alreadyForced) {
                // The mark is set after the first pass, whether or not any value differed. Forcing
                // therefore happens at most once per config.
                try { cfg.setAdvanced(FORCED_MARK, true); } catch (Throwable ignored) {}
            }
            // Logs only when at least one setting was restored.
            if (n > 0) {
                LordaTra.LOGGER.info("[LordaTra/Options] {} réglage(s) avancé(s) restauré(s) depuis la configuration.", n);
            }
        } catch (Throwable ignored) {}
    }

    /** Libellé d'un bouton : ✔ + nom si activé, ✘ gris + nom sinon. */
    private static Component label(Toggle t) {
        // Reads the live flag each time a button is built, which is why a refresh after any change
        // is needed to update the text.
        boolean on = t.get().getAsBoolean();
        return Component.literal((on ? "§a✔ §f" : "§8✘ ") + t.label());
    }

    @Override
    public void render(GuiGraphics gfx, int mouseX, int mouseY, float partial) {
        // Widgets are drawn first, so the titles, help text and scrollbar drawn afterwards appear
        // on top.
        super.render(gfx, mouseX, mouseY, partial);
        int cx = width / 2;

        // The title and subtitle sit above viewTop (46) and are never scrolled.
        gfx.drawCenteredString(font, title, cx, 14, 0xFFFFFF);
        gfx.drawCenteredString(font, Component.literal("§7Un changement s'applique immédiatement — molette pour faire défiler"),
                cx, 28, 0x999999);

        // Repeats init's layout arithmetic, so the titles and hover zones drawn here must stay in
        // step with the buttons init created.
        int btnAreaW = Math.min(340, width - LABEL_W - 40);
        int cols = Math.max(1, (btnAreaW + GAP) / (COL_W + GAP));
        int colW = (btnAreaW - (cols - 1) * GAP) / cols;
        int left = width / 2 - (LABEL_W + btnAreaW) / 2;
        int btnLeft = left + LABEL_W;

        // Fond du panneau défilant.
        gfx.fill(left - 6, viewTop - 4, left + LABEL_W + btnAreaW + 6, viewBottom + 4, 0x30000000);

        // Stays null unless the mouse is over a toggle cell. The help line is then left out.
        String help = null;
        int y = viewTop - scroll;
        for (Category c : CATEGORIES) {
            // Même disposition que init() : les trois outils de diagnostic suivent les bascules
            // dans la grille et comptent dans la hauteur du bloc.
            int extraTools = "Diagnostic".equals(c.name()) ? 3 : 0;
            // Three extra cells for the tools in "Diagnostic", so its title centres on the full
            // block including them.
            int rowsInCat = (c.labels().length + extraTools + cols - 1) / cols;
            // Block height excludes the gap after the last row. For example, 5 rows give 5 * 22 -
            // 4 = 106 pixels.
            int blockH = rowsInCat * (BTN_H + GAP) - GAP;
            // The title is drawn only while some part of its block is inside the visible band.
            if (y + blockH >= viewTop && y <= viewBottom) {
                // Libellé centré sur le bloc de boutons.
                int ty = Math.max(viewTop, Math.min(viewBottom - 9, y + blockH / 2 - 4));
                gfx.drawString(font, Component.literal("§b" + c.name()), left, ty, 0x66DDFF, false);
                // One-pixel underline as wide as the name plus 8, capped at LABEL_W - 12 = 120
                // pixels.
                gfx.fill(left, ty + 11, left + Math.min(LABEL_W - 12, font.width(c.name()) + 8),
                        ty + 12, 0x4066DDFF);
            }
            // Hover is tested from the same geometry rather than from the widgets. Only toggle
            // cells are checked, so tools show no help.
            for (int i = 0; i < c.labels().length; i++) {
                int bx = btnLeft + (i % cols) * (colW + GAP);
                int by = y + (i / cols) * (BTN_H + GAP);
                if (by + BTN_H < viewTop || by > viewBottom) continue;
                // Inclusive bounds on both sides. If two cells touched, the later one in iteration
                // order would win.
                if (mouseX >= bx && mouseX <= bx + colW && mouseY >= by && mouseY <= by + BTN_H) {
                    Toggle t = byLabel(c.labels()[i]);
                    if (t != null) help = t.help();
                }
            }
            // Same advance as in init, which keeps title positions aligned with the buttons.
            y += rowsInCat * (BTN_H + GAP) + 10;
        }

        // Barre de défilement.
        int viewH = viewBottom - viewTop;
        // Same bound as mouseScrolled. The scrollbar only appears when the content is taller than
        // the band.
        int max = Math.max(0, contentH - viewH);
        if (max > 0) {
            int trackX = left + LABEL_W + btnAreaW + 10;
            gfx.fill(trackX, viewTop, trackX + 4, viewBottom, 0x40FFFFFF);
            // Thumb size is proportional to the visible fraction, at least 20 pixels, and computed
            // in long to avoid overflow. With viewH 200 and contentH 600: 200 * 200 / 600 = 66.
            int thumbH = Math.max(20, (int) ((long) viewH * viewH / Math.max(1, contentH)));
            // Thumb position is proportional to scroll / max. With viewH 200, thumbH 66, max 400
            // and scroll 200: viewTop + 134 * 200 / 400 = viewTop + 67.
            int thumbY = viewTop + (int) ((long) (viewH - thumbH) * scroll / max);
            gfx.fill(trackX, thumbY, trackX + 4, thumbY + thumbH, 0xC066DDFF);
        }

        if (help != null) {
            // The help text goes in the band between the grid and the bottom buttons.
            gfx.drawCenteredString(font, Component.literal("§e" + help), cx, viewBottom + 10, 0xFFFF99);
        }
    }

    @Override
    public void onClose() {
        // Escape and the back button both lead here, returning to the screen that opened this one
        // instead of closing all menus.
        minecraft.setScreen(parent);
    }
}
