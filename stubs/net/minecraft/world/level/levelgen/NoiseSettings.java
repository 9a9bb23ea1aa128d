// Stand-in de l'hôte : remplace net.minecraft.world.level.levelgen.NoiseSettings de Minecraft 1.21.1 (voir README).
package net.minecraft.world.level.levelgen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/** Plage verticale et taille des cellules d'interpolation (en quarts de bloc). */
public record NoiseSettings(int minY, int height, int noiseSizeHorizontal, int noiseSizeVertical) {
    /**
     * This codec accepts any int, while the real one range-checks each field and requires min_y
     * and height to be multiples of 16.
     */
    public static final Codec<NoiseSettings> CODEC = RecordCodecBuilder.create(i -> i.group(
        Codec.INT.fieldOf("min_y").forGetter(NoiseSettings::minY),
        Codec.INT.fieldOf("height").forGetter(NoiseSettings::height),
        Codec.INT.fieldOf("size_horizontal").forGetter(NoiseSettings::noiseSizeHorizontal),
        Codec.INT.fieldOf("size_vertical").forGetter(NoiseSettings::noiseSizeVertical)
    ).apply(i, NoiseSettings::new));

    public static final NoiseSettings OVERWORLD_NOISE_SETTINGS = new NoiseSettings(-64, 384, 1, 2);
    public static final NoiseSettings NETHER_NOISE_SETTINGS = new NoiseSettings(0, 128, 1, 2);
    public static final NoiseSettings END_NOISE_SETTINGS = new NoiseSettings(0, 128, 2, 1);

    public int getCellWidth() {
        return noiseSizeHorizontal * 4;
    }

    public int getCellHeight() {
        return noiseSizeVertical * 4;
    }
}
