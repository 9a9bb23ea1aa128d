package fr.lordatra.lordatra.client.gui;

import fr.lordatra.lordatra.LordaTra;
import fr.lordatra.lordatra.client.lod.LodCacheStore;
import fr.lordatra.lordatra.client.lod.LodMapSource;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/**
 * Points de repère de la carte LOD : une liste de marqueurs colorés nommés.
 * Ils s'affichent sur la grande carte (avec étiquettes) et sur la minimap
 * (sans étiquettes), et sont sauvegardés par monde dans
 * {@code <jeu>/lordatra/waypoints/<id>.txt}.
 */
public final class LodWaypoints {

    private LodWaypoints() {}

    /** Affichage des repères activé. */
    public static volatile boolean ENABLED = true;

    /** Un repère : position monde, couleur ARGB opaque, nom. */
    public record Waypoint(int x, int z, int color, String name) {}

    /**
     * Guarded by the class lock: every method that reads or changes it is synchronized.
     */
    private static final List<Waypoint> LIST = new ArrayList<>();
    private static String loadedWorld = null;
    /** Fichier du monde courant illisible : jamais réécrit, pour ne pas perdre les repères qu'il garde. */
    private static boolean unreadable = false;

    /** Palette vive attribuée en boucle aux nouveaux repères. */
    private static final int[] PALETTE = {
            0xFFFFD54F, 0xFF4FC3F7, 0xFF81C784, 0xFFE57373,
            0xFFBA68C8, 0xFFFF8A65, 0xFF4DD0E1, 0xFFF06292
    };

    /** Liste de tous les repères du monde courant (instantané). */
    public static synchronized List<Waypoint> all() {
        ensureLoaded();
        // A copy is returned, so render can loop over it without holding the lock while an add or
        // remove happens.
        return new ArrayList<>(LIST);
    }

    /** Pose un repère en (wx, wz) avec un nom saisi. */
    public static synchronized void add(int wx, int wz, String name) {
        ensureLoaded();
        // The colour follows the current count, so the ninth waypoint gets the first colour again,
        // and a colour can repeat after a removal.
        LIST.add(new Waypoint(wx, wz, PALETTE[LIST.size() % PALETTE.length], name));
        save();
    }

    /**
     * Supprime le repère le plus proche du point (wx, wz), s'il est dans le
     * rayon (en blocs). @return true si un repère a été retiré.
     */
    public static synchronized boolean removeNear(int wx, int wz, int radiusBlocks) {
        ensureLoaded();
        int best = -1;
        // The search starts at the squared radius, so a waypoint exactly on the radius still
        // counts. With radius 8, one at dx 8, dz 0 gives d 64 and is removed.
        long bestD = (long) radiusBlocks * radiusBlocks;
        for (int i = 0; i < LIST.size(); i++) {
            Waypoint w = LIST.get(i);
            long dx = w.x() - wx, dz = w.z() - wz;
            long d = dx * dx + dz * dz;
            // Using <= means that on equal distances the later waypoint in the list is removed.
            if (d <= bestD) {
                bestD = d;
                best = i;
            }
        }
        if (best < 0) return false;
        LIST.remove(best);
        save();
        return true;
    }

    // -------------------- Rendu (minimap + carte plein écran) --------------------

    /** Rogne les repères hors d'un disque (R pixels) ; 0 = rendu rectangulaire. Réglé par la minimap. */
    public static volatile int roundClip = 0;

    /**
     * Dessine les repères comme petites croix colorées bordées de noir ; avec
     * une police, ajoute le nom en étiquette (la minimap passe null).
     * (cx,cy) = centre, step = échelle passée à LodMapSource.chunksToPixels.
     * Les erreurs sont ignorées.
     */
    public static void render(GuiGraphics g, int cx, int cy,
                              int centerChunkX, int centerChunkZ, int step,
                              int visibleHalfW, int visibleHalfH, Font font) {
        if (!ENABLED) return;
        try {
            for (Waypoint w : all()) {
                // >> 4 turns blocks into chunks and rounds down, also for negatives: x -1 gives
                // chunk -1, x 31 gives chunk 1.
                int px = cx + LodMapSource.chunksToPixels((w.x() >> 4) - centerChunkX, step);
                int py = cy + LodMapSource.chunksToPixels((w.z() >> 4) - centerChunkZ, step);
                if (px < cx - visibleHalfW || px > cx + visibleHalfW
                        || py < cy - visibleHalfH || py > cy + visibleHalfH) continue;
                if (roundClip > 0) {
                    int ddx = px - cx, ddy = py - cy;
                    // This is in screen pixels, set each frame by the minimap; with 0 only the
                    // rectangle test above applies.
                    if (ddx * ddx + ddy * ddy > roundClip * roundClip) continue;
                }
                // croix noire, puis croix colorée par-dessus
                g.fill(px - 1, py - 4, px + 2, py + 5, 0xFF000000);
                g.fill(px - 4, py - 1, px + 5, py + 2, 0xFF000000);
                g.fill(px, py - 3, px + 1, py + 4, w.color());
                g.fill(px - 3, py, px + 4, py + 1, w.color());
                // étiquette (seulement si une police est fournie)
                if (font != null && w.name() != null && !w.name().isEmpty()) {
                    int tw = font.width(w.name());
                    // A semi-transparent box 10 pixels tall under the cross, 2 pixels wider than
                    // the text on each side.
                    g.fill(px - tw / 2 - 2, py + 6, px + tw / 2 + 2, py + 16, 0xA0000000);
                    g.drawString(font, w.name(), px - tw / 2, py + 7, w.color(), false);
                }
            }
        } catch (Throwable ignored) {
        }
    }

    // -------------------- Persistance --------------------

    private static Path file() {
        String id = LodCacheStore.worldId();
        if (id == null) return null;
        return Minecraft.getInstance().gameDirectory.toPath()
                .resolve("lordatra").resolve("waypoints").resolve(id + ".txt");
    }

    private static void ensureLoaded() {
        String id = LodCacheStore.worldId();
        // With no world id nothing is loaded, and save writes nothing either.
        if (id == null) return; // pas encore en monde (menu)
        if (id.equals(loadedWorld)) return;
        // Set before reading, so a file that fails to load is not read again until the world
        // changes.
        loadedWorld = id;
        LIST.clear();
        unreadable = false;
        Path f = file();
        if (f == null || !Files.exists(f)) return;
        try {
            for (String line : Files.readAllLines(f, StandardCharsets.UTF_8)) {
                if (line.isBlank() || line.startsWith("#")) continue;
                // The limit of 4 keeps any ; inside the name. The name is not trimmed, unlike the
                // numbers.
                String[] p = line.split(";", 4); // nom en 4e champ = reste de ligne
                // Lines with too few fields, or with numbers that do not parse, are skipped one by
                // one without failing the whole file.
                if (p.length < 4) continue;
                try {
                    // The colour is parsed as a long, because FFFFD54F is above the int range and
                    // Integer.parseInt would reject it. The cast then gives back the int
                    // 0xFFFFD54F.
                    LIST.add(new Waypoint(Integer.parseInt(p[0].trim()), Integer.parseInt(p[1].trim()),
                            (int) Long.parseLong(p[2].trim(), 16), p[3]));
                } catch (NumberFormatException ignored) {
                }
            }
            LordaTra.LOGGER.info("[LordaTra/Repères] {} point(s) chargé(s) pour ce monde.", LIST.size());
        } catch (Throwable t) {
            // Marks the file so save leaves it as it is; this is cleared when the next world
            // loads.
            unreadable = true;
            LordaTra.LOGGER.warn("[LordaTra/Repères] Lecture impossible : {}", t.toString());
        }
    }

    private static void save() {
        Path f = file();
        if (f == null || unreadable) return;
        try {
            Files.createDirectories(f.getParent());
            StringBuilder sb = new StringBuilder();
            sb.append("# Points de repère LordaTra — x;z;couleurAARRGGBB;nom\n");
            sb.append("# Modifiable à la main : une ligne par repère, le nom peut contenir des ;\n");
            for (Waypoint w : LIST) {
                sb.append(w.x()).append(';').append(w.z()).append(';')
                        .append(String.format("%08X", w.color())).append(';')
                        .append(w.name() == null ? "" : w.name().replace('\n', ' ')).append('\n');
            }
            // The whole file is rewritten from the list on every add or remove.
            Files.write(f, sb.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Throwable t) {
            LordaTra.LOGGER.warn("[LordaTra/Repères] Sauvegarde impossible : {}", t.toString());
        }
    }
}
