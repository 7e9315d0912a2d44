// Stand-in for AE2's block entity types.
package appeng.core.definitions;

import appeng.blockentity.networking.ControllerBlockEntity;

import java.util.function.Supplier;

import net.minecraft.world.level.block.entity.BlockEntityType;

public final class AEBlockEntities {
    private static final BlockEntityType<ControllerBlockEntity> CONTROLLER_TYPE = new BlockEntityType<>("ae2:controller");
    public static final Supplier<BlockEntityType<ControllerBlockEntity>> CONTROLLER = () -> CONTROLLER_TYPE;

    private AEBlockEntities() {
    }
}
