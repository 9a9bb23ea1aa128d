// Stand-in de l'hôte : remplace net.minecraft.core.RegistrationInfo de Minecraft 1.21.1 (voir README).
package net.minecraft.core;

import com.mojang.serialization.Lifecycle;

/** Métadonnées d'une inscription dans un registre. */
public record RegistrationInfo(Lifecycle lifecycle) {

    public static final RegistrationInfo BUILT_IN = new RegistrationInfo(Lifecycle.stable());
}
