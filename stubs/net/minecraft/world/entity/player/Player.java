// Stand-in de l'hôte : remplace net.minecraft.world.entity.player.Player de Minecraft 1.21.1 (voir README).
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/** Joueur : profil, mode spectateur, balancement de la vue, messages. */
public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private boolean spectator;
    private final List<Component> messages = new ArrayList<>();

    /** Balancement de la vue (suit la vitesse horizontale). */
    public float bob;
    public float oBob;

    protected Player(Level level, GameProfile gameProfile) {
        super(level);
        this.gameProfile = gameProfile;
        setUUID(gameProfile.getId());
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    public boolean isSpectator() {
        return spectator;
    }

    /** Message au joueur ; gardé dans l'historique (les sous-classes l'affichent ou l'envoient). */
    public void displayClientMessage(Component message, boolean actionBar) {
        synchronized (messages) {
            messages.add(message);
            if (messages.size() > 100) {
                messages.remove(0);
            }
        }
    }

    /** Copie des derniers messages reçus. */
    public List<Component> recentMessages() {
        synchronized (messages) {
            return new ArrayList<>(messages);
        }
    }

    @Override
    public void tick() {
        super.tick();
        oBob = bob;
        double speed = Math.sqrt(getDeltaMovement().horizontalDistanceSqr());
        float target = (float) Math.min(0.1, speed);
        bob += (target - bob) * 0.4F;
    }
}
