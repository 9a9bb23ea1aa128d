/*
 * Tests the waypoint editor and the map screen against a client built in a temporary game
 * directory. Each test loads the client mods, sets a connection with its own server address, and
 * uses enter() to swap mc.level between dimensions, which is what empties or reloads the waypoint
 * list. The first test follows a name typed in the editor into the per-world file and back after a
 * trip to the Nether. The second checks that a waypoint file that is not valid UTF-8 is kept byte
 * for byte. The third drives the map's mouse handlers and drawMap() to check that the map texture
 * is released and redrawn around the editor.
 */
package fr.lordatra.lordatra.client.gui;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.authlib.GameProfile;

import fr.lordatra.lordatra.client.lod.LodCacheStore;

import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.data.registries.VanillaRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;

/** Un repère posé par l'éditeur est écrit dans le fichier du monde et relu au retour dans ce monde. */
class LodWaypointsTest {

    @Test
    void waypointSavedByTheEditorIsReadBackOnTheNextLoad(@TempDir Path gameDir) throws Exception {
        ModLoader.loadMods(Dist.CLIENT);
        Minecraft mc = new Minecraft(gameDir.toFile());
        // A connection must exist before enter(), which reads the dimension types from
        // mc.getConnection().registryAccess().
        mc.setConnection(new ClientPacketListener(VanillaRegistries.createLookup(), new ServerData("test", "localhost")));
        enter(mc, Level.OVERWORLD);

        // Clic droit sur la carte : l'éditeur, un nom tapé, Entrée
        mc.setScreen(new LodWaypointScreen(null, 1523, -48));
        // The name contains ';', the same character that separates the fields of a file line
        // ("1523;-48;"), so reading back the exact name proves a separator inside a name survives
        // the round trip.
        for (char c : "Base; nord".toCharArray()) mc.screen.charTyped(c, 0);
        // 257 is the GLFW code for the Enter key, which confirms the editor.
        mc.screen.keyPressed(257, 0, 0);
        // The path is built from LodCacheStore.worldId() after enter(), so it names the file of
        // the world that is open now.
        Path file = gameDir.resolve("lordatra/waypoints/" + LodCacheStore.worldId() + ".txt");
        // Only the "x;z;" prefix is checked, which leaves the rest of the line free to change.
        assertTrue(Files.readString(file).contains("1523;-48;"), "repère écrit dans le fichier du monde");

        // Autre monde puis retour : la liste est relue depuis le fichier
        enter(mc, Level.NETHER);
        // In the Nether the list is empty, so Overworld waypoints are not carried into another
        // dimension's list.
        assertTrue(LodWaypoints.all().isEmpty());
        enter(mc, Level.OVERWORLD);
        // Nothing was added since, so this first entry can only come from rereading the file on
        // return.
        LodWaypoints.Waypoint w = LodWaypoints.all().get(0);
        assertEquals(1523, w.x());
        assertEquals(-48, w.z());
        assertEquals("Base; nord", w.name());
    }

    @Test
    void unreadableWaypointFileIsLeftAsItWas(@TempDir Path gameDir) throws Exception {
        ModLoader.loadMods(Dist.CLIENT);
        Minecraft mc = new Minecraft(gameDir.toFile());
        mc.setConnection(new ClientPacketListener(VanillaRegistries.createLookup(), new ServerData("test", "illisible.local")));
        enter(mc, Level.OVERWORLD);
        // Fichier retouché à la main dans un éditeur Latin-1 : UTF-8 invalide
        Path file = gameDir.resolve("lordatra/waypoints/" + LodCacheStore.worldId() + ".txt");
        Files.createDirectories(file.getParent());
        // ISO-8859-1 writes 'ê' as one high byte with no continuation byte after it, which is not
        // valid UTF-8.
        byte[] edited = "0;0;FFFFD54F;Forêt\n".getBytes(StandardCharsets.ISO_8859_1);
        Files.write(file, edited);

        // Adding a waypoint writes the list back; the assertion requires the unreadable file to
        // stay byte-identical rather than be replaced by a list holding only "Mine".
        LodWaypoints.add(100, 100, "Mine");
        assertArrayEquals(edited, Files.readAllBytes(file), "les repères du fichier ne sont pas écrasés");
    }

    @Test
    void mapKeepsItsViewAndRemakesItsTextureAfterTheEditor(@TempDir Path gameDir) throws Exception {
        ModLoader.loadMods(Dist.CLIENT);
        Minecraft mc = new Minecraft(gameDir.toFile());
        mc.setConnection(new ClientPacketListener(VanillaRegistries.createLookup(), new ServerData("test", "carte.local")));
        enter(mc, Level.OVERWORLD);
        mc.player = new LocalPlayer(mc.level, new GameProfile(UUID.randomUUID(), "Alice"));
        mc.setScreen(new LodMapScreen(null));
        Screen map = mc.screen;
        // The map image is built in the background, so drawMap() polls until it is blitted; only
        // then is the dynamic texture expected to be registered.
        drawMap(map);
        ResourceLocation texture = ResourceLocation.withDefaultNamespace("dynamic/lordatra_bigmap_1");
        assertNotNull(mc.getTextureManager().getTexture(texture));

        // Intro passée, la vue glissée loin du joueur, puis clic droit : l'éditeur remplace la carte
        map.mouseClicked(427, 240, 0);
        map.mouseReleased(427, 240, 0);
        map.mouseClicked(427, 240, 0);
        // Dragging 300 pixels left moves the view away from the player, so the later right-clicks
        // at (427, 240) hit ground that is not under the player.
        map.mouseDragged(127, 240, 0, -300, 0);
        map.mouseReleased(127, 240, 0);
        // Button 1 is the right button: it opens the editor in place of the map.
        map.mouseClicked(427, 240, 1);
        assertNull(mc.getTextureManager().getTexture(texture), "texture rendue quand la carte est quittée");
        for (char c : "Col".toCharArray()) mc.screen.charTyped(c, 0);
        mc.screen.keyPressed(257, 0, 0);

        // Retour sur la carte : elle est redessinée, et le repère est sous le même point de la vue
        assertSame(map, mc.screen);
        drawMap(map);
        // The same screen point now lies over the "Col" waypoint, so the right-click removes it
        // instead of opening the editor, as the empty list and unchanged screen show.
        map.mouseClicked(427, 240, 1);
        assertTrue(LodWaypoints.all().isEmpty(), "le clic droit retire le repère posé à cet endroit");
        assertSame(map, mc.screen);
    }

    /** Dessine la carte jusqu'à ce que son image (rendue en fond) y soit posée. */
    private static void drawMap(Screen map) throws InterruptedException {
        Minecraft mc = Minecraft.getInstance();
        // Up to 1000 attempts, 10 ms apart, give the background image about ten seconds; each
        // attempt renders into a fresh GuiGraphics the size of the GUI.
        for (int i = 0; i < 1000; i++) {
            GuiGraphics g = new GuiGraphics(new BufferedImage(mc.getGuiWidth(), mc.getGuiHeight(), BufferedImage.TYPE_INT_ARGB));
            map.render(g, 0, 0, 0f);
            // Any blit means the map image has been drawn.
            if (g.blitCount() > 0) return;
            Thread.sleep(10);
        }
        fail("la carte n'est pas dessinée");
    }

    /**
     * Replaces mc.level with a new ClientLevel for the dimension, sized from its DimensionType's
     * minimum Y and height; it needs mc.getConnection() set first.
     */
    private static void enter(Minecraft mc, ResourceKey<Level> dimension) {
        ClientPacketListener conn = mc.getConnection();
        DimensionType type = VanillaRegistries.dimensionType(conn.registryAccess(), dimension.location());
        mc.level = new ClientLevel(conn, dimension, type, type.minY(), type.height());
    }
}
