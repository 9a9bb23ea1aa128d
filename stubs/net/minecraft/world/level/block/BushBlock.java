// Stand-in de l'hôte : remplace net.minecraft.world.level.block.BushBlock de Minecraft 1.21.1 (voir README).
package net.minecraft.world.level.block;

/** Petite plante posée sur le sol (herbe, fougère, buisson mort, fleurs). */
public class BushBlock extends Block {
    public BushBlock(Properties properties) {
        super(properties);
    }
}
