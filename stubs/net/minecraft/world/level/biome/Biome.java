// Stand-in de l'hôte : remplace net.minecraft.world.level.biome.Biome de Minecraft 1.21.1 (voir README).
package net.minecraft.world.level.biome;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryFileCodec;

/** Un biome : climat (température, humidité, précipitations) et couleurs. */
public final class Biome {
    /**
     * Unlike Minecraft's biome codec, which nests colors under an effects object and also reads
     * generation settings and spawns, this stub reads eight flat fields, all required.
     */
    public static final Codec<Biome> DIRECT_CODEC = RecordCodecBuilder.create(i -> i.group(
        Codec.BOOL.fieldOf("has_precipitation").forGetter(Biome::hasPrecipitation),
        Codec.FLOAT.fieldOf("temperature").forGetter(Biome::getBaseTemperature),
        Codec.FLOAT.fieldOf("downfall").forGetter(Biome::getDownfall),
        Codec.INT.fieldOf("sky_color").forGetter(Biome::getSkyColor),
        Codec.INT.fieldOf("fog_color").forGetter(Biome::getFogColor),
        Codec.INT.fieldOf("water_color").forGetter(Biome::getWaterColor),
        Codec.INT.fieldOf("grass_color").forGetter(b -> b.grassColor),
        Codec.INT.fieldOf("foliage_color").forGetter(Biome::getFoliageColor)
    ).apply(i, Biome::new));
    /** Référence de registre (identifiant) avec des RegistryOps, sinon biome écrit en entier. */
    public static final Codec<Holder<Biome>> CODEC = RegistryFileCodec.create(Registries.BIOME, DIRECT_CODEC);

    private final boolean hasPrecipitation;
    private final float temperature;
    private final float downfall;
    private final int skyColor;
    private final int fogColor;
    private final int waterColor;
    private final int grassColor;
    private final int foliageColor;

    public Biome(boolean hasPrecipitation, float temperature, float downfall, int skyColor, int fogColor, int waterColor,
                 int grassColor, int foliageColor) {
        this.hasPrecipitation = hasPrecipitation;
        this.temperature = temperature;
        this.downfall = downfall;
        this.skyColor = skyColor;
        this.fogColor = fogColor;
        this.waterColor = waterColor;
        this.grassColor = grassColor;
        this.foliageColor = foliageColor;
    }

    public boolean hasPrecipitation() {
        return hasPrecipitation;
    }

    public float getBaseTemperature() {
        return temperature;
    }

    public float getDownfall() {
        return downfall;
    }

    public int getSkyColor() {
        return skyColor;
    }

    public int getFogColor() {
        return fogColor;
    }

    public int getWaterColor() {
        return waterColor;
    }

    public int getFoliageColor() {
        return foliageColor;
    }

    @Override
    public String toString() {
        return "Biome[t=" + temperature + ", d=" + downfall + "]";
    }
}
