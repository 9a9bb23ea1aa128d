package fr.lordatra.lordatra.client.gui;

import static org.junit.jupiter.api.Assertions.*;

import fr.lordatra.lordatra.client.lod.LodCacheStore;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.data.registries.VanillaRegistries;
import net.minecraft.resources.ResourceKey;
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
        mc.setConnection(new ClientPacketListener(VanillaRegistries.createLookup(), new ServerData("test", "localhost")));
        enter(mc, Level.OVERWORLD);

        // Clic droit sur la carte : l'éditeur, un nom tapé, Entrée
        mc.setScreen(new LodWaypointScreen(null, 1523, -48));
        for (char c : "Base; nord".toCharArray()) mc.screen.charTyped(c, 0);
        mc.screen.keyPressed(257, 0, 0);
        Path file = gameDir.resolve("lordatra/waypoints/" + LodCacheStore.worldId() + ".txt");
        assertTrue(Files.readString(file).contains("1523;-48;"), "repère écrit dans le fichier du monde");

        // Autre monde puis retour : la liste est relue depuis le fichier
        enter(mc, Level.NETHER);
        assertTrue(LodWaypoints.all().isEmpty());
        enter(mc, Level.OVERWORLD);
        LodWaypoints.Waypoint w = LodWaypoints.all().get(0);
        assertEquals(1523, w.x());
        assertEquals(-48, w.z());
        assertEquals("Base; nord", w.name());
    }

    private static void enter(Minecraft mc, ResourceKey<Level> dimension) {
        ClientPacketListener conn = mc.getConnection();
        DimensionType type = VanillaRegistries.dimensionType(conn.registryAccess(), dimension.location());
        mc.level = new ClientLevel(conn, dimension, type, type.minY(), type.height());
    }
}
