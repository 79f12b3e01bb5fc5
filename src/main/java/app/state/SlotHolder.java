package app.state;

/**
 * Holds an array of slots.
 */
public abstract class SlotHolder {
    private Slot[] slots;

    /**
     * Returns the internal array, not a copy, so callers' writes change this holder.
     */
    protected final Slot[] getSlots() {
        return slots;
    }
}
