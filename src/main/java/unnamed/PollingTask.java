package unnamed;

final class PollingTask implements Runnable {
    private final LoadingScreen screen;

    PollingTask(LoadingScreen screen) {
        this.screen = screen;
    }

    public final void run() {
        // Advances animationTick and repaints roughly every 500 ms until finishLoading clears
        // loading; an interrupt cuts the sleep short but still repaints.
        while (this.screen.loading) {
            try {
                this.screen.animationTick++;
                Thread.sleep(500);
            } catch (InterruptedException e) {
            }
            AppContext.getInstance().repaintClip();
        }
    }
}
