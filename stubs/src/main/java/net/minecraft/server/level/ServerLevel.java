// Stand-in for Minecraft's ServerLevel: the server's level; its block updates reach the one client's level.
package net.minecraft.server.level;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import java.util.function.BooleanSupplier;

public class ServerLevel extends Level {
    public ServerLevel() {
        super(false);
    }

    /** One server tick: the game time moves on. */
    public void tick(BooleanSupplier hasTimeLeft) {
        // Only advances the game time; Minecraft's server tick also ticks block entities and
        // entities.
        gameTime++;
    }

    @Override
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        // Loads the update into the client level at once, where Minecraft sends it to watching
        // players on a later tick.
        Level client = Minecraft.getInstance().level;
        BlockEntity source = getBlockEntity(pos);
        if (client == null || client == this || source == null
                || !(source.getUpdatePacket() instanceof ClientboundBlockEntityDataPacket packet)) {
            return;
        }
        BlockEntity target = client.getBlockEntity(pos);
        if (target == null || target.getType() != packet.type()) {
            target = packet.type().create(pos, newState);
            client.setBlockEntity(target);
        }
        target.loadWithComponents(packet.tag(), client.registryAccess());
    }
}
