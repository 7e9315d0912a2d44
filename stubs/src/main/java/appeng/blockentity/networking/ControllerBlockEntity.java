// Stand-in for AE2's controller block entity: a block entity whose node is in a grid, or in none.
package appeng.blockentity.networking;

import appeng.api.networking.IGrid;
import appeng.api.networking.IManagedGridNode;
import appeng.core.definitions.AEBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;

public class ControllerBlockEntity extends BlockEntity {
    private final IGrid grid;

    public ControllerBlockEntity(BlockPos pos, IGrid grid) {
        super(AEBlockEntities.CONTROLLER.get(), pos);
        this.grid = grid;
    }

    public IManagedGridNode getMainNode() {
        return () -> this.grid;
    }
}
