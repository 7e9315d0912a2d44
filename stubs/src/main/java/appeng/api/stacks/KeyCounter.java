// Stand-in for AE2's key counter: amounts by key, 0 for an absent key.
package appeng.api.stacks;

import it.unimi.dsi.fastutil.objects.Object2LongMap;
import it.unimi.dsi.fastutil.objects.Object2LongOpenHashMap;

import java.util.Iterator;

public final class KeyCounter implements Iterable<Object2LongMap.Entry<AEKey>> {
    private final Object2LongOpenHashMap<AEKey> amounts = new Object2LongOpenHashMap<>();

    public void add(AEKey key, long amount) {
        this.amounts.addTo(key, amount);
    }

    public long get(AEKey key) {
        return this.amounts.getLong(key);
    }

    @Override
    public Iterator<Object2LongMap.Entry<AEKey>> iterator() {
        return this.amounts.object2LongEntrySet().iterator();
    }
}
