// Stand-in for Minecraft's level: block entities, and NeoForge's block capability look-up on it.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.capabilities.BlockCapability;
import net.neoforged.neoforge.capabilities.ICapabilityProvider;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;

public class Level {
    public final List<Consumer<BlockPos>> invalidationListeners = new ArrayList<>();
    private final boolean clientSide;
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private RegisterCapabilitiesEvent capabilities = new RegisterCapabilitiesEvent();

    public Level(boolean clientSide) {
        this.clientSide = clientSide;
    }

    public boolean isClientSide() {
        return this.clientSide;
    }

    public void setBlockEntity(BlockEntity blockEntity) {
        blockEntity.setLevel(this);
        this.blockEntities.put(blockEntity.getBlockPos(), blockEntity);
    }

    public void setCapabilities(RegisterCapabilitiesEvent event) {
        this.capabilities = event;
    }

    @SuppressWarnings("unchecked")
    public <T, C> T getCapability(BlockCapability<T, C> capability, BlockPos pos, C context) {
        // Only a provider registered for the block entity's type is asked, so a position without a
        // block entity always gives null; NeoForge's look-up also consults providers registered
        // for the block itself.
        BlockEntity be = this.blockEntities.get(pos);
        var provider = be == null ? null
            : (ICapabilityProvider<BlockEntity, C, T>) this.capabilities.providers.getOrDefault(capability, Map.of()).get(be.getType());
        return provider == null ? null : provider.getCapability(be, context);
    }

    public void invalidateCapabilities(BlockPos pos) {
        this.invalidationListeners.forEach(listener -> listener.accept(pos));
    }
}
