// Stand-in de l'hôte : remplace net.minecraft.core.SectionPos de Minecraft 1.21.1 (voir README).
package net.minecraft.core;

/** Position d'une section 16×16×16 ; {@link #asLong()} tasse x (22 bits), z (22 bits) et y (20 bits). */
public class SectionPos extends Vec3i {

    private SectionPos(int x, int y, int z) {
        super(x, y, z);
    }

    public static int blockToSectionCoord(int block) { return block >> 4; }

    public static int sectionToBlockCoord(int section) { return section << 4; }
}
