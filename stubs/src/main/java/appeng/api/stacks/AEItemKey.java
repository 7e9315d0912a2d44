// Stand-in for AE2's item key: equal by item, never by amount.
package appeng.api.stacks;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public record AEItemKey(Item item) implements AEKey {
    public static AEItemKey of(ItemStack stack) {
        return stack.isEmpty() ? null : new AEItemKey(stack.getItem());
    }

    public ItemStack toStack(int amount) {
        return new ItemStack(this.item, amount);
    }

    public int getMaxStackSize() {
        return this.item.maxStackSize();
    }
}
