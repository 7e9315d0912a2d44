// Stand-in for AE2's network storage: the storages mounted in a network, higher priority first.
// A mount or unmount made while an insert or extract runs is queued until that operation ends.
package appeng.me.storage;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;
import appeng.api.storage.MEStorage;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.function.ToLongBiFunction;

public class NetworkStorage implements MEStorage {
    private final NavigableMap<Integer, List<MEStorage>> priorities = new TreeMap<>(Comparator.reverseOrder());
    private List<Runnable> queuedOperations;
    private int running;

    public void mount(int priority, MEStorage inventory) {
        if (this.running > 0) {
            this.queue(() -> this.mount(priority, inventory));
        } else {
            this.priorities.computeIfAbsent(priority, p -> new ArrayList<>()).add(inventory);
        }
    }

    public void unmount(MEStorage inventory) {
        if (this.running > 0) {
            this.queue(() -> this.unmount(inventory));
        } else {
            this.priorities.values().forEach(list -> list.remove(inventory));
        }
    }

    private void queue(Runnable operation) {
        if (this.queuedOperations == null) {
            this.queuedOperations = new ArrayList<>();
        }
        this.queuedOperations.add(operation);
    }

    @Override
    public long insert(AEKey what, long amount, Actionable mode, IActionSource source) {
        return this.run(amount, (storage, left) -> storage.insert(what, left, mode, source));
    }

    @Override
    public long extract(AEKey what, long amount, Actionable mode, IActionSource source) {
        return this.run(amount, (storage, left) -> storage.extract(what, left, mode, source));
    }

    private long run(long amount, ToLongBiFunction<MEStorage, Long> operation) {
        this.running++;
        long moved = 0;
        for (List<MEStorage> list : this.priorities.values()) {
            for (MEStorage storage : list) {
                if (moved < amount) {
                    moved += operation.applyAsLong(storage, amount - moved);
                }
            }
        }
        this.running--;
        this.flushQueuedOperations();
        return moved;
    }

    private void flushQueuedOperations() {
        if (this.running == 0 && this.queuedOperations != null) {
            List<Runnable> operations = this.queuedOperations;
            this.queuedOperations = null;
            operations.forEach(Runnable::run);
        }
    }

    public KeyCounter getAvailableStacks() {
        KeyCounter out = new KeyCounter();
        this.getAvailableStacks(out);
        return out;
    }

    @Override
    public void getAvailableStacks(KeyCounter out) {
        this.priorities.values().forEach(list -> list.forEach(storage -> storage.getAvailableStacks(out)));
    }
}
