// Stand-in for Minecraft's ServerPlayer: the server's side of the one connected player.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    private final ServerLevel level;

    public ServerPlayer(ServerLevel level, GameProfile gameProfile) {
        super(gameProfile);
        this.level = level;
    }

    public ServerLevel serverLevel() {
        return level;
    }
}
