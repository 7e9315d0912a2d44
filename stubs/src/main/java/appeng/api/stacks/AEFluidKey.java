// Stand-in for AE2's fluid key: equal by fluid, never by amount.
package appeng.api.stacks;

import net.minecraft.world.level.material.Fluid;
import net.neoforged.neoforge.fluids.FluidStack;

public record AEFluidKey(Fluid fluid) implements AEKey {
    public static AEFluidKey of(FluidStack stack) {
        return stack.isEmpty() ? null : new AEFluidKey(stack.fluid());
    }

    public FluidStack toStack(int amount) {
        return new FluidStack(this.fluid, amount);
    }
}
