// Stand-in de l'hôte : remplace com.mojang.math.Axis de Minecraft 1.21.1 (voir README).
package com.mojang.math;

import org.joml.Quaternionf;

/** Axe de rotation : fabrique des quaternions JOML. */
@FunctionalInterface
public interface Axis {
    Axis XP = r -> new Quaternionf().rotationX(r);
    Axis ZP = r -> new Quaternionf().rotationZ(r);

    Quaternionf rotation(float radians);

    default Quaternionf rotationDegrees(float degrees) {
        return rotation((float) Math.toRadians(degrees));
    }
}
