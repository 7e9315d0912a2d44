// Stand-in for NeoForge's fluid stack: a fluid and an amount in millibuckets.
package net.neoforged.neoforge.fluids;

import net.minecraft.world.level.material.Fluid;

public record FluidStack(Fluid fluid, int amount) {
    public static final FluidStack EMPTY = new FluidStack(null, 0);

    public int getAmount() {
        return this.amount;
    }

    public boolean isEmpty() {
        return this.fluid == null || this.amount <= 0;
    }

    public FluidStack copyWithAmount(int amount) {
        return new FluidStack(this.fluid, amount);
    }
}
