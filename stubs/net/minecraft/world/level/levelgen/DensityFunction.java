// Stand-in de l'hôte : remplace net.minecraft.world.level.levelgen.DensityFunction de Minecraft 1.21.1 (voir README).
package net.minecraft.world.level.levelgen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

/** Fonction de densité (x, y, z) → valeur ; les arbres de fonctions forment le routeur de bruit. */
public interface DensityFunction {
    /** Codec « inline » : chaque nœud écrit son type et ses champs (voir {@link DensityFunctions}). */
    Codec<DensityFunction> DIRECT_CODEC = DensityFunctions.DIRECT_CODEC;

    double compute(FunctionContext context);

    double minValue();

    double maxValue();

    /** Recopie l'arbre en passant chaque nœud (enfants d'abord) et chaque bruit au visiteur. */
    DensityFunction mapAll(Visitor visitor);

    MapCodec<? extends DensityFunction> codec();

    /** Position évaluée. */
    interface FunctionContext {
        int blockX();

        int blockY();

        int blockZ();
    }

    record SinglePointContext(int blockX, int blockY, int blockZ) implements FunctionContext {
    }

    interface Visitor {
        DensityFunction apply(DensityFunction function);

        default NoiseHolder visitNoise(NoiseHolder noiseHolder) {
            return noiseHolder;
        }
    }

    /** Paramètres d'un bruit et, une fois instancié par RandomState, le bruit lui-même. */
    record NoiseHolder(Holder<NormalNoise.NoiseParameters> noiseData, NormalNoise noise) {
        public static final Codec<NoiseHolder> CODEC = NormalNoise.NoiseParameters.CODEC.xmap(NoiseHolder::new,
            NoiseHolder::noiseData);

        public NoiseHolder(Holder<NormalNoise.NoiseParameters> noiseData) {
            this(noiseData, null);
        }

        public double getValue(double x, double y, double z) {
            return noise == null ? 0.0 : noise.getValue(x, y, z);
        }
    }
}
