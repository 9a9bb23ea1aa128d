// Stand-in de l'hôte : remplace net.neoforged.fml.common.Mod de NeoForge 21.1 (voir README).
package net.neoforged.fml.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marque la classe principale d'un mod ; {@code value} est l'identifiant du mod. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Mod {

    /**
     * There is no dist element here, unlike NeoForge, so a mod class cannot be limited to one
     * side.
     */
    String value();
}
