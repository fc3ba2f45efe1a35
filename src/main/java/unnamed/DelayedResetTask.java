package unnamed;

final class DelayedResetTask implements Runnable {

    private final ItemListScreen owner;

    DelayedResetTask(ItemListScreen owner) {
        this.owner = owner;
    }

    /**
     * Waits 3 seconds, then clears the owner's softKeysShown flag and repaints; an interrupt
     * only ends the wait early.
     */
    public final void run() {
        try {
            Thread.sleep(3000L);
        } catch (InterruptedException e) {
        }
        ItemListScreen.hideSoftKeys(this.owner, false);
        AppContext.getInstance().repaintClip();
    }
}
