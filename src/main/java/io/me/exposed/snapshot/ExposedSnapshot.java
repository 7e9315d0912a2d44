package io.me.exposed.snapshot;

import appeng.api.stacks.AEFluidKey;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.me.storage.NetworkStorage;

import io.me.exposed.MExposed;
import io.me.exposed.MExposedConfig;

import it.unimi.dsi.fastutil.objects.Object2LongMap;
import it.unimi.dsi.fastutil.objects.Object2LongOpenHashMap;

import java.util.ArrayList;

/**
 * Per-grid snapshot of the item and fluid keys in a network storage. Reasons to rebuild, all
 * funnelled through rebuild():
 * <ul>
 *   <li>The server has ticked since the last build ({@link #tick}).</li>
 *   <li>{@link #dirty} was set (mount/unmount, queue flush, {@link #markDirty}).</li>
 * </ul>
 * Between rebuilds, {@link #applyDelta} keeps the amounts current after insert/extract calls.
 * A rebuild keeps the previous order of keys that are still present, appends new keys, and fires
 * the change listener when the key lists or the key count changed.
 */
public final class ExposedSnapshot {
    private final ArrayList<AEKey> items = new ArrayList<>();
    private final ArrayList<AEKey> fluids = new ArrayList<>();
    private final Object2LongOpenHashMap<AEKey> amounts = new Object2LongOpenHashMap<>();
    private boolean dirty = true;
    private int inFlight;
    private Runnable changeListener;
    private boolean pendingNotify;
    private long tick = -1L;

    public void markDirty() {
        this.dirty = true;
    }

    public void setChangeListener(NetworkStorage storage, Runnable listener) {
        this.changeListener = listener;
        ExposedTicker.watch(storage);
    }

    public void notifyStorageChanged() {
        this.dirty = true;
        /*
         * Don't fire yet; the next poll() from ExposedTicker rebuilds the snapshot
         * and fires the listener.
         */
        this.pendingNotify = true;
    }

    /*
     * Rebuild if marked dirty or built on an earlier tick.
     */
    public void ensureFresh(NetworkStorage storage) {
        long now = ExposedTicker.now();
        if (this.dirty || this.tick != now) {
            this.rebuild(storage, now);
        }
    }

    private void rebuild(NetworkStorage storage, long now) {
        if (this.inFlight > 0 && MExposedConfig.isDebug()) {
            MExposed.LOGGER.warn("[MExposed] snapshot rebuilt while {} network operation(s) in flight", this.inFlight);
        }

        // Positive item and fluid amounts from the live storage.
        var live = new Object2LongOpenHashMap<AEKey>();
        // Only positive item and fluid amounts are kept; any other key type is dropped.
        for (Object2LongMap.Entry<AEKey> e : storage.getAvailableStacks()) {
            var key = e.getKey();
            if (e.getLongValue() <= 0) continue;
            if (!(key instanceof AEItemKey) && !(key instanceof AEFluidKey)) continue;
            live.put(key, e.getLongValue());
        }

        // Keep previous list order for keys still present; append keys we haven't seen yet.
        var newItems = new ArrayList<AEKey>(live.size());
        var newFluids = new ArrayList<AEKey>();
        for (AEKey k : this.items) {
            if (live.containsKey(k)) newItems.add(k);
        }
        for (AEKey k : this.fluids) {
            if (live.containsKey(k)) newFluids.add(k);
        }
        /*
         * Append new keys
         */
        for (AEKey k : live.keySet()) {
            // A key is new only if it was absent from the previous amounts map, which includes
            // zero-amount keys kept by applyDelta.
            if (this.amounts.containsKey(k)) continue;
            if (k instanceof AEItemKey) newItems.add(k);
            else newFluids.add(k);
        }

        // The size check catches a case the list comparisons can miss. For example, the lists may
        // keep the same keys while amounts held a zeroed key that has now dropped out.
        boolean changed = !this.items.equals(newItems)
            || !this.fluids.equals(newFluids)
            || this.amounts.size() != live.size();

        this.items.clear();
        this.items.addAll(newItems);
        this.fluids.clear();
        this.fluids.addAll(newFluids);
        this.amounts.clear();
        this.amounts.putAll(live);
        this.dirty = false;
        this.tick = now;

        if (changed) {
            this.fireChanged();
        }
    }

    private void fireChanged() {
        if (this.changeListener != null) this.changeListener.run();
    }

    /*
     * Called from the server-tick poller. Forces a rebuild, then fires the listener if
     * notifyStorageChanged() set pendingNotify.
     */
    public void poll(NetworkStorage storage) {
        // Forcing dirty means every watched snapshot is rescanned once per tick, even if it was
        // already built this tick.
        this.dirty = true;
        this.ensureFresh(storage);
        // The pending notification fires even when rebuild already fired, so a mount can trigger
        // two listener calls in one poll.
        if (this.pendingNotify) {
            this.pendingNotify = false;
            this.fireChanged();
        }
    }

    /**
     * Apply an insert (positive {@code delta}) or extract (negative {@code delta}) that just
     * happened on the live network, so the snapshot stays current without rescanning it.
     *
     * <p>Only runs when the snapshot is not dirty and was built this tick; otherwise the next
     * {@code ensureFresh} does the full scan.
     *
     * <p>A key not yet tracked is appended to its list when the result is positive. Amounts are
     * floored at zero; keys reaching zero stay listed until the next rebuild.
     */
    public void applyDelta(AEKey key, long delta) {
        // Deltas are applied only on top of a snapshot built this tick. Otherwise the next
        // ensureFresh rescan will pick up the change anyway.
        if (this.dirty || this.tick != ExposedTicker.now() || delta == 0) {
            return;
        }

        if (!(key instanceof AEItemKey) && !(key instanceof AEFluidKey)) {
            return;
        }

        boolean existed = this.amounts.containsKey(key);
        // The amount is floored at zero. A key that was missing and would start at zero or below
        // is not added.
        long updated = Math.max(0L, this.amounts.getLong(key) + delta);
        if (!existed) {
            if (updated <= 0) {
                return;
            }
            (key instanceof AEItemKey ? this.items : this.fluids).add(key);
        }
        this.amounts.put(key, updated);
    }

    public void enter() {
        this.inFlight++;
    }

    /**
     * Leave an insert/extract call. Called from the mixin's RETURN injects.
     */
    public void exit() {
        // The count never drops below zero, for example if exit runs without a matching enter.
        if (this.inFlight > 0) {
            this.inFlight--;
        }
    }

    /**
     * In debug mode, compare the tracked amount with the live storage amount for {@code key}
     * after an insert/extract and log a mismatch.
     */
    public void verify(NetworkStorage storage, AEKey key, String op, long requested, long moved) {
        if (this.dirty || this.tick != ExposedTicker.now() || !MExposedConfig.isDebug()) {
            return;
        }
        // The lookup is done after the operation returns, so a live value that differs points to a
        // missed or wrong delta.
        long live = storage.getAvailableStacks().get(key);
        long tracked = this.amounts.getLong(key);
        if (live != tracked) {
            MExposed.LOGGER.warn("[MExposed] MISMATCH after {} {} requested={} moved={} "
                    + "tracked={} live={} inFlight={}",
                op, key, requested, moved, tracked, live, this.inFlight);
        }
    }

    public int itemCount() {
        return this.items.size();
    }

    public int fluidCount() {
        return this.fluids.size();
    }

    /**
     * Indices out of range return null rather than throwing, which the handler turns into an empty
     * stack.
     */
    public AEKey itemKey(int index) {
        return index >= 0 && index < this.items.size() ? this.items.get(index) : null;
    }

    public AEKey fluidKey(int index) {
        return index >= 0 && index < this.fluids.size() ? this.fluids.get(index) : null;
    }

    public long amount(AEKey key) {
        return this.amounts.getLong(key);
    }

    /**
     * First fluid in the snapshot with {@code amount > 0}. Used by
     * {@code SnapshotInvHandler#drain(int, FluidAction)}
     */
    public AEKey firstAvailableFluid() {
        for (AEKey key : this.fluids) {
            if (this.amounts.getLong(key) > 0) return key;
        }
        return null;
    }
}
