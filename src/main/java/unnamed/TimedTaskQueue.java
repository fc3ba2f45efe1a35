package unnamed;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

// timed task queue
public final class TimedTaskQueue extends TimerTask {
    private Timer timer = new Timer();
    Vector pending;

    Object lock = new Object();

    public TimedTaskQueue() {
        this.pending = new Vector();
        try {
            // Ticks every 500 ms; run subtracts this same step from each task's remaining time.
            this.timer.schedule(this, 500, 500);
        } catch (IllegalStateException e) {

        }
    }

    // add task
    public final void add(ScheduledTask task) {
        synchronized (this.lock) {
            this.pending.addElement(task);
            this.lock.notifyAll();
        }
    }

    public final void run() {
        synchronized (this.lock) {

            // wait for jobs to arrive
            if (this.pending.size() <= 0) {
                try {
                    // Blocks the timer thread until add or stop notifies, so ticks stall while the
                    // queue is empty.
                    this.lock.wait();
                } catch (InterruptedException e) {
                }
            }

            try {

                // process the jobs in order
                for (int i = 0; i < this.pending.size(); i++) {

                    // retrieve the next one
                    ScheduledTask task = (ScheduledTask) this.pending.elementAt(i);
                    task.remaining -= 500;

                    // execute only if the 'wait interval' has passed
                    if (task.remaining <= 0) {

                        // reset
                        task.remaining = task.interval;

                        // -2147483647 repeats forever
                        if (task.repeats != -2147483647) {
                            task.repeats--;

                            // if all of the repeats done, remove it
                            if (task.repeats <= 0) {
                                this.pending.removeElementAt(i);
                                // Steps back so the element moved into slot i is not skipped.
                                i--;
                            }
                        }

                        // process the task
                        switch (task.type) {
                            case 1:
                                // Listeners are called while holding the lock, so a listener that
                                // calls add or removeByName from this thread re-enters the lock.
                                // A listener's failure is printed and the tick goes on.
                                try {
                                    task.listener.onMessage(task.id, task);
                                } catch (RuntimeException e) {
                                    e.printStackTrace();
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    // remove all tasks with this tag
    public final void removeByName(String tag) {
        if (tag == null) {
            return;
        }

        synchronized (this.lock) {
            for (int j = 0; j < this.pending.size(); j++) {
                if ((tag.equals((
                        (ScheduledTask) this.pending.elementAt(j)).key))) {
                    this.pending.removeElementAt(j);
                    // Steps back so the element that slid into slot j is still checked.
                    j--;
                }
            }
        }
    }

    // clear all
    public final void stop() {
        synchronized (this.lock) {
            this.pending.removeAllElements();
            this.lock.notifyAll();

            // stop the timer
            this.timer.cancel();
        }
    }
}
