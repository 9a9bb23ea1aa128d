package fr.lordatra.lordatra.server.gravity;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;

/**
 * Une dalle posée sur un pilier tombe quand on casse le haut du pilier, et le pilier mince restant s'écroule ;
 * rien ne se perd, pas même le coffre sur lequel elle tombe. Un pilier mince qui porte un toit tient.
 */
class GravityEngineTest {

    @BeforeAll
    static void gravityOn() throws Exception {
        // Written before mods load so the engine starts with gravity on; this replaces the whole
        // file, which ServerJobsTest deletes before its own run.
        Files.createDirectories(Path.of("config"));
        Files.writeString(Path.of("config", "lordatra-server.properties"), "gravityEnabled=true\n");
        ModLoader.loadMods(Dist.DEDICATED_SERVER); // le mod inscrit le moteur comme dans le jeu
    }

    @Test
    void slabFallsWhenItsSupportIsBroken(@TempDir Path world) {
        MinecraftServer server = new MinecraftServer(world, 42L);
        ServerLevel level = server.overworld();
        level.getChunk(0, 0);
        // Obsidienne : absente du terrain généré, on compte donc exactement les blocs posés ici
        BlockState block = Blocks.OBSIDIAN.defaultBlockState();
        int ground = level.getHeight(Heightmap.Types.MOTION_BLOCKING, 8, 8);
        int slab = ground + 40; // assez haut pour ne toucher aucune pente
        // (7,7) is a corner column of the 3×3 slab, so the falling slab lands on the chest.
        BlockPos chest = new BlockPos(7, level.getHeight(Heightmap.Types.MOTION_BLOCKING, 7, 7), 7); // sous un coin
        level.setBlock(chest, Blocks.CHEST.defaultBlockState(), 3);
        // The pillar holds 40 blocks, from ground to slab - 1.
        for (int y = ground; y < slab; y++) level.setBlock(new BlockPos(8, y, 8), block, 3);
        for (int x = 7; x <= 9; x++) for (int z = 7; z <= 9; z++) level.setBlock(new BlockPos(x, slab, z), block, 3);

        // Le joueur casse le haut du pilier, comme le fait l'hôte
        BlockPos top = new BlockPos(8, slab - 1, 8);
        // The break event is posted with a null player, before the block is removed.
        NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, top, block, null));
        level.setBlock(top, Blocks.AIR.defaultBlockState(), 3);
        // 200 ticks with no sleep; every fall must finish within them.
        for (int i = 0; i < 200; i++) server.tickServer(() -> true);

        for (int x = 7; x <= 9; x++) for (int z = 7; z <= 9; z++) {
            assertTrue(level.getBlockState(new BlockPos(x, slab, z)).isAir(), "la dalle est tombée");
        }
        // 40 pillar blocks minus the broken top gives 39, plus 9 slab blocks makes 48, so the
        // collapsing rest of the pillar must be counted too.
        assertEquals(9 + 39, countPlaced(level), "les blocs tombés sont déplacés, pas détruits");
        assertTrue(level.getBlockState(chest).is(Blocks.CHEST), "le coffre n'est pas écrasé");
        server.stopServer();
    }

    @Test
    void coveredThinPillarHoldsItsRoof(@TempDir Path world) {
        MinecraftServer server = new MinecraftServer(world, 42L);
        ServerLevel level = server.overworld();
        level.getChunk(0, 0);
        BlockState block = Blocks.OBSIDIAN.defaultBlockState();
        int ground = level.getHeight(Heightmap.Types.MOTION_BLOCKING, 8, 8);
        int roof = ground + 20;
        for (int y = ground; y < roof; y++) level.setBlock(new BlockPos(8, y, 8), block, 3);
        // A 5×5 roof on a 20-block pillar.
        for (int x = 6; x <= 10; x++) for (int z = 6; z <= 10; z++) level.setBlock(new BlockPos(x, roof, z), block, 3);

        // Le joueur casse un bloc posé contre le pilier
        BlockPos side = new BlockPos(9, ground + 10, 8);
        level.setBlock(side, block, 3);
        NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, side, block, null));
        level.setBlock(side, Blocks.AIR.defaultBlockState(), 3);
        for (int i = 0; i < 200; i++) server.tickServer(() -> true);

        assertTrue(level.getBlockState(new BlockPos(8, roof - 1, 8)).is(Blocks.OBSIDIAN), "le pilier couvert tient");
        server.stopServer();
    }

    private static int countPlaced(ServerLevel level) {
        int n = 0;
        // x and z in [-16,32) span chunks -1 to 1 over the full height, so blocks that fall one
        // chunk away still count.
        for (int x = -16; x < 32; x++) for (int z = -16; z < 32; z++) {
            for (int y = level.getMinBuildHeight(); y < level.getMinBuildHeight() + level.getHeight(); y++) {
                if (level.getBlockState(new BlockPos(x, y, z)).is(Blocks.OBSIDIAN)) n++;
            }
        }
        return n;
    }
}
