package unnamed;

/**
 * The network probe run by HttpCommunicator.startWorkerThread: it tries the connection modes (1
 * direct, 2 through the gateway) with a probe request, keeps the mode that answers and marks the
 * network as verified (busy). The started flag is cleared when it ends, so the loading screen can
 * tell a finished test from one still running.
 */
final class ConnectionTestTask implements Runnable {
    private final HttpCommunicator http;
    /**
     * True when the test follows failures in the current mode (TransferListener); the other mode is
     * then probed first.
     */
    private final boolean afterFailures;

    ConnectionTestTask(HttpCommunicator http, Boolean onlyTest) {
        this.http = http;
        // A null flag counts as false.
        this.afterFailures = onlyTest != null && onlyTest.booleanValue();
    }

    public final void run() {
        boolean ok = false;
        try {
            int current = HttpCommunicator.getConnectionMode();
            int first = afterFailures ? HttpCommunicator.flipMode(current) : current;
            int second = HttpCommunicator.flipMode(first);
            int mode = first;
            ok = HttpCommunicator.runProbe(http, mode);
            // When flipMode gives back the same mode, only one probe runs.
            if (!ok && second != first) {
                mode = second;
                ok = HttpCommunicator.runProbe(http, mode);
            }
            if (ok) {
                HttpCommunicator.setConnectionModeFor(http, mode);
                HttpCommunicator.setStoredMode(mode);
                // The failing hosts counted so far belong to the old state of the network.
                HttpCommunicator.recordHost(http, null, true);
            }
        } catch (Throwable t) {
            // Any error, including a runtime error from a probe, counts as a failed test, so the
            // finally block still clears the started flag.
            ok = false;
        } finally {
            // Busy and started change together under the shared lock, so a reader never sees the
            // test finished before busy is set.
            synchronized (HttpCommunicator.getLock()) {
                if (ok) {
                    HttpCommunicator.setBusy(true);
                }
                HttpCommunicator.clearStarted(false);
            }
        }
    }
}
