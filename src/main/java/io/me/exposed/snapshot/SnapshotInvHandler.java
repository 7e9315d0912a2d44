/*
 * Adapts the network storage to NeoForge's IItemHandler and IFluidHandler. Reads such as counts,
 * slot stacks and tank stacks come from the storage's shared ExposedSnapshot, which maps slot and
 * tank indices to keys in a stable order. Writes go straight to NetworkStorage insert and extract
 * with an empty action source, and the mixin hooks then fold the result into the snapshot. Slot
 * and tank counts force a rescan, while per-slot reads rebuild only if the snapshot is dirty or
 * was built on an earlier tick. Amounts are clamped to int, and the insert and validity paths
 * return nothing when readOnly is set.
 */
package io.me.exposed.snapshot;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEFluidKey;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.me.storage.NetworkStorage;

import io.me.exposed.MExposedConfig;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;

import org.jetbrains.annotations.NotNull;

/**
 * Capability backend that reads from an {@link ExposedSnapshot} and writes
 * straight to the {@link NetworkStorage}.
 */
public class SnapshotInvHandler implements IItemHandler, IFluidHandler {
    /* Extra inventory slots beyond the distinct key count */
    private static final int EXTRA_SLOTS = 16;

    /**
     * This is the target of every insert and extract.
     */
    private final NetworkStorage storage;
    /**
     * Taken from the storage, so every handler built over the same storage shares this snapshot
     * and its listener.
     */
    private final ExposedSnapshot snapshot;

    public SnapshotInvHandler(NetworkStorage storage) {
        this.storage = storage;
        this.snapshot = ((ExposedSnapshotHolder) storage).mexposed$snapshot();
    }

    /*
     * Read view of the snapshot, rebuilt if it is dirty or was built on an earlier tick.
     */
    private ExposedSnapshot view() {
        // Outside dirty states this rebuilds at most once per server tick, so repeated slot reads
        // in one tick reuse the same lists.
        this.snapshot.ensureFresh(this.storage);
        return this.snapshot;
    }

    /*
     * Read view after forcing a rescan. Used for the slot and tank counts.
     */
    private ExposedSnapshot freshView() {
        // markDirty makes ensureFresh rescan even if the snapshot was already built this tick, so
        // a count always reflects the live key set.
        this.snapshot.markDirty();
        return this.view();
    }

    /*
     * Clamp a network long quantity into the non-negative int range.
     */
    private static int safeAmount(long amount) {
        // For example, 3,000,000,000 becomes 2,147,483,647 and -5 becomes 0.
        return (int) Math.clamp(amount, 0L, Integer.MAX_VALUE);
    }

    private static Actionable mode(boolean execute) {
        return execute ? Actionable.MODULATE : Actionable.SIMULATE;
    }

    @Override
    public int getTanks() {
        return this.freshView().fluidCount();
    }

    @Override
    public @NotNull FluidStack getFluidInTank(int tank) {
        ExposedSnapshot v = this.view();
        AEKey k = v.fluidKey(tank);
        // A tank index outside the fluid list gives no key, so it reads as empty rather than
        // throwing.
        if (k == null) return FluidStack.EMPTY;
        int amount = safeAmount(v.amount(k));
        // A key can stay listed at zero after an extract until the next rebuild. Such a tank reads
        // as empty.
        return amount > 0 ? ((AEFluidKey) k).toStack(amount) : FluidStack.EMPTY;
    }

    @Override
    public int getTankCapacity(int tank) {
        // Fluid network capacity is effectively unlimited; cap is the max int value.
        return Integer.MAX_VALUE;
    }

    /*
     * Reports validity by simulating an insert rather than testing key type.
     * Read-only mode always returns false.
     */
    @Override
    public boolean isFluidValid(int tank, @NotNull FluidStack fluidStack) {
        if (fluidStack.isEmpty() || MExposedConfig.COMMON.readOnly.get()) {
            return false;
        }
        // True when the network would accept at least one unit of this fluid. The tank index plays
        // no part.
        return this.storage.insert(AEFluidKey.of(fluidStack), fluidStack.getAmount(),
            Actionable.SIMULATE, IActionSource.empty()) > 0;
    }

    @Override
    public int fill(@NotNull FluidStack fluidStack, @NotNull FluidAction fluidAction) {
        if (fluidStack.isEmpty() || MExposedConfig.COMMON.readOnly.get()) {
            return 0;
        }
        return safeAmount(this.storage.insert(AEFluidKey.of(fluidStack), fluidStack.getAmount(),
            mode(fluidAction.execute()), IActionSource.empty()));
    }

    @Override
    public @NotNull FluidStack drain(@NotNull FluidStack fluidStack, @NotNull FluidAction fluidAction) {
        if (fluidStack.isEmpty()) return FluidStack.EMPTY;
        // The stack names the fluid directly, so the snapshot is not consulted. The returned stack
        // copies the request with the amount actually removed.
        int extracted = safeAmount(this.storage.extract(AEFluidKey.of(fluidStack), fluidStack.getAmount(),
            mode(fluidAction.execute()), IActionSource.empty()));
        return extracted > 0 ? fluidStack.copyWithAmount(extracted) : FluidStack.EMPTY;
    }

    @Override
    public @NotNull FluidStack drain(int maxDrain, @NotNull FluidAction fluidAction) {
        if (maxDrain <= 0) return FluidStack.EMPTY;
        // Drains from the first fluid in snapshot order whose tracked amount is positive, which
        // skips keys left at zero.
        AEKey k = this.view().firstAvailableFluid();
        if (k == null) return FluidStack.EMPTY;
        int extracted = safeAmount(this.storage.extract(k, maxDrain,
            mode(fluidAction.execute()), IActionSource.empty()));
        return extracted > 0 ? ((AEFluidKey) k).toStack(extracted) : FluidStack.EMPTY;
    }

    @Override
    public int getSlots() {
        // For example, 5 distinct items give 21 slots. Slots 5 to 20 have no key and read as
        // empty, and insertItem ignores the slot index, so inserts into any of them reach the
        // network.
        return this.freshView().itemCount() + EXTRA_SLOTS;
    }

    @Override
    public @NotNull ItemStack getStackInSlot(int slot) {
        ExposedSnapshot v = this.view();
        AEKey k = v.itemKey(slot);
        if (k == null) return ItemStack.EMPTY;
        int amount = safeAmount(v.amount(k));
        return amount > 0 ? ((AEItemKey) k).toStack(amount) : ItemStack.EMPTY;
    }

    @NotNull
    @Override
    public ItemStack insertItem(int slot, @NotNull ItemStack stack, boolean simulate) {
        if (stack.isEmpty() || MExposedConfig.COMMON.readOnly.get()) {
            return stack;
        }
        // The slot index plays no part: the whole stack is offered to the network.
        int inserted = safeAmount(this.storage.insert(AEItemKey.of(stack), stack.getCount(),
            mode(!simulate), IActionSource.empty()));
        // If nothing was accepted, the caller's own stack is returned unchanged.
        if (inserted <= 0) return stack;
        // For example, 64 offered with 40 accepted returns a copy holding 24.
        ItemStack rem = stack.copy();
        rem.shrink(inserted);
        return rem;
    }

    @NotNull
    @Override
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        if (amount <= 0) return ItemStack.EMPTY;
        // The slot only chooses the key. An index past the item list yields no key and an empty
        // result.
        AEKey k = this.view().itemKey(slot);
        if (k == null) return ItemStack.EMPTY;
        // Extract at most one full stack of the item.
        AEItemKey item = (AEItemKey) k;
        // For example, a request of 100 for an item that stacks to 64 asks the network for 64.
        int extracted = safeAmount(this.storage.extract(item, Math.min(amount, item.getMaxStackSize()),
            mode(!simulate), IActionSource.empty()));
        return extracted > 0 ? item.toStack(extracted) : ItemStack.EMPTY;
    }

    @Override
    public int getSlotLimit(int slot) {
        // Slots report no limit of their own.
        return Integer.MAX_VALUE;
    }

    @Override
    public boolean isItemValid(int slot, @NotNull ItemStack stack) {
        if (stack.isEmpty() || MExposedConfig.COMMON.readOnly.get()) {
            return false;
        }
        // Like isFluidValid, this simulates an insert of the whole stack and reports true when any
        // of it would be accepted.
        return this.storage.insert(AEItemKey.of(stack), stack.getCount(),
            Actionable.SIMULATE, IActionSource.empty()) > 0;
    }
}
