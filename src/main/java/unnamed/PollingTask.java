package unnamed;

final class PollingTask implements Runnable {
    private final PollEngine engine;

    PollingTask(PollEngine pollEngine) {
        this.engine = pollEngine;
    }

    public final void run() {
        // Advances animationTick and repaints roughly every 500 ms until finishLoading clears
        // loading; an interrupt cuts the sleep short but still repaints.
        while (this.engine.loading) {
            try {
                this.engine.animationTick++;
                Thread.sleep(500);
            } catch (InterruptedException e) {
            }
            AppContext.getInstance().repaintClip();
        }
    }
}
