// Stand-in de l'hôte : remplace net.minecraft.world.level.block.NetherPortalBlock de Minecraft 1.21.1 (voir README).
package net.minecraft.world.level.block;

/** Bloc de portail du Nether (reconnu par son type). */
public class NetherPortalBlock extends Block {
    public NetherPortalBlock(Properties properties) {
        super(properties);
    }
}
