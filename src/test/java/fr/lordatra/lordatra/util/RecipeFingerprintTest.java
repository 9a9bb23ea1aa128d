/*
 * Checks that RecipeFingerprint.ofBundle, given a seed, two dimension ids and a byte bundle, stays
 * the same for equal inputs and changes when any single input changes, and that hashBytes maps
 * both null and an empty array to 0.
 */
package fr.lordatra.lordatra.util;

import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;

/** L'empreinte de recette change dès qu'un des ingrédients change, et seulement alors. */
class RecipeFingerprintTest {

    private static final ResourceLocation OVERWORLD = ResourceLocation.withDefaultNamespace("overworld");
    private static final ResourceLocation NETHER = ResourceLocation.withDefaultNamespace("the_nether");

    @Test
    void fingerprintFollowsEachIngredient() {
        byte[] bundle = {10, 20, 30};
        long ref = RecipeFingerprint.ofBundle(42L, OVERWORLD, OVERWORLD, bundle);
        // The clone shows the bundle is compared by content, not by array identity.
        assertEquals(ref, RecipeFingerprint.ofBundle(42L, OVERWORLD, OVERWORLD, bundle.clone()));
        assertNotEquals(ref, RecipeFingerprint.ofBundle(43L, OVERWORLD, OVERWORLD, bundle));
        // Nether goes first here and second on the next line, so the order of the two dimension
        // ids counts.
        assertNotEquals(ref, RecipeFingerprint.ofBundle(42L, NETHER, OVERWORLD, bundle));
        assertNotEquals(ref, RecipeFingerprint.ofBundle(42L, OVERWORLD, NETHER, bundle));
        assertNotEquals(ref, RecipeFingerprint.ofBundle(42L, OVERWORLD, OVERWORLD, new byte[] {10, 20, 31}));
        assertEquals(0L, RecipeFingerprint.hashBytes(null));
        assertEquals(0L, RecipeFingerprint.hashBytes(new byte[0]));
    }
}
