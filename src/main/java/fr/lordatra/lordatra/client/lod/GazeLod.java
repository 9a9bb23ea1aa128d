package fr.lordatra.lordatra.client.lod;

import org.joml.Vector3f;

/**
 * Résolution LOD d'un chunk selon la distance et la direction du regard.
 *
 *  - la DISTANCE : lointain = basse déf (RES_MIN) ;
 *  - le REGARD : ce qui est DEVANT le regard → haute déf ; ce qui est SUR LES
 *    CÔTÉS ou DERRIÈRE → basse déf.
 *
 * On combine les deux via ces facteurs [0..1] :
 *   distFactor = 1 − d/FAR_DIST_CHUNKS              (1 = proche, 0 = au bord)
 *   gazeFactor = 1 − angle/GAZE_HALF_ANGLE          (1 = droit devant, 0 = côté/derrière)
 *   nearBonus  = 1 − d/NEAR_FLOOR_CHUNKS            (chunks autour du joueur, 360°)
 *   score      = max(gazeFactor * distFactor, nearBonus)
 * et on convertit score → resolution bloc {16,8,4,2,1} par palier.
 *
 * Tout en unités chunks.
 */
public final class GazeLod {
    private GazeLod() {}

    /** Au-delà, résolution minimale ; sert aussi de borne de falloff. */
    private static final double FAR_DIST_CHUNKS = 64.0;

    /** Demi-angle du champ du regard : au-delà, gazeFactor = 0. */
    private static final double GAZE_HALF_ANGLE = Math.toRadians(55.0);

    /** Résolution (côté voxel 1..16). */
    public static final int RES_MAX = 16;
    public static final int RES_MIN = 1;

    /** Rayon du bonus de proximité autour du joueur (indépendant du regard). */
    private static final double NEAR_FLOOR_CHUNKS = 3.0;

    /**
     * Résolution voxel d'un chunk relatif au centre LOD, donnée la ligne de
     * visée « à plat » du joueur.
     */
    public static int resolutionFor(int relCx, int relCz, double lookX, double lookZ) {
        double dist = Math.sqrt((double) relCx * relCx + (double) relCz * relCz);
        if (dist >= FAR_DIST_CHUNKS) return RES_MIN;

        // 1) distance → résolution (composante d'éloignement UNIQUEMENT, pas l'angle).
        double distFactor = clamp01(1.0 - dist / FAR_DIST_CHUNKS);

        // 2) angle au regard (lookX/lookZ normalisés à plat). Sans vecteur (0,0) →
        //    gazeFactor = 1 (aucune orientation exploitable → on honore la distance
        //    seule, tout est traité comme « devant »).
        double gazeFactor;
        // horizontalLook returns exactly {0,0} for vertical looks, which lands here. Any other
        // input is assumed to be unit length, since its dot product is used as a cosine below.
        boolean hasGazeAxis = lookX * lookX + lookZ * lookZ > 1e-6;
        if (!hasGazeAxis) {
            gazeFactor = 1.0;
        } else if (dist < 1e-4) {
            // Le chunk coïncide avec le centre : il est « droit devant ».
            gazeFactor = 1.0;
        } else {
            double dirX = relCx / dist, dirZ = relCz / dist;
            double cos = dirX * lookX + dirZ * lookZ;       // [-1..1]
            // Rounding can push the dot product just past ±1. acos would then give NaN, which
            // passes through clamp01 and Math.max and ends as RES_MIN.
            cos = Math.max(-1.0, Math.min(1.0, cos));
            double angle = Math.acos(cos);                   // [0..π]
            // 1 droit devant → 0 à GAZE_HALF_ANGLE (et au-delà, côté/derrière = 0).
            gazeFactor = clamp01(1.0 - angle / GAZE_HALF_ANGLE);
        }

        // 3) bonus de proximité autour du joueur, quel que soit l'angle :
        //    décroît linéairement de 1 au centre à 0 à NEAR_FLOOR_CHUNKS.
        double nearBonus = clamp01(1.0 - dist / NEAR_FLOOR_CHUNKS); // 1 au centre, 0 au bord
        // Example looking along +X: chunk (10,0) scores 1 × 0.84 = 0.84 → 16. Chunk (0,2) is 90°
        // off, so gaze is 0 and nearBonus 0.33 → 4.
        double score = Math.max(gazeFactor * distFactor, nearBonus);

        return scoreToResolution(score);
    }

    /** Paliers score → résolution. */
    private static int scoreToResolution(double score) {
        // Straight ahead, 16 needs dist ≤ 24.3 chunks, and anything past 57.6 chunks scores below
        // 0.10. Within 1.14 chunks, nearBonus alone gives 16 in every direction.
        if (score >= 0.62) return RES_MAX;   // devant, proche
        if (score >= 0.40) return 8;         // devant, moyen
        if (score >= 0.22) return 4;
        if (score >= 0.10) return 2;
        return RES_MIN;
    }

    private static double clamp01(double v) { return v < 0 ? 0 : (v > 1 ? 1 : v); }

    /**
     * Ligne de visée horizontale à partir du vecteur de regard : on vise dans le
     * plan XZ (on écarte la pente verticale, sinon un joueur qui regarde par
     * terre/ciel renverrait tout à la base à tort), puis on normalise.
     */
    public static double[] horizontalLook(Vector3f lookVec) {
        double lx = lookVec.x();
        double lz = lookVec.z();
        double len = Math.sqrt(lx * lx + lz * lz);
        if (len < 1e-3) return new double[]{0, 0}; // pointage vertical pur → pas d'axe (=> gazeFactor 1)
        return new double[]{lx / len, lz / len};
    }
}
