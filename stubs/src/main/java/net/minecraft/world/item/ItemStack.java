// Stand-in for Minecraft's item stack: an item and a count.
package net.minecraft.world.item;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(null, 0);
    private final Item item;
    private int count;

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public Item getItem() {
        return this.item;
    }

    /**
     * Returns the raw count even for an empty stack, where Minecraft's getCount gives 0.
     */
    public int getCount() {
        return this.count;
    }

    public boolean isEmpty() {
        return this.item == null || this.count <= 0;
    }

    /**
     * Always builds a new stack, also when empty; Minecraft's copy returns EMPTY for an empty
     * stack.
     */
    public ItemStack copy() {
        return new ItemStack(this.item, this.count);
    }

    public void shrink(int amount) {
        this.count -= amount;
    }

    @Override
    public String toString() {
        return this.isEmpty() ? "empty" : this.count + " " + this.item.name();
    }
}
