/*
 * Shows the start-up or wait screen while the network layer comes up. The first paint runs a
 * one-time setup for the current mode and starts a PollingTask thread. Every later paint redraws a
 * status line whose trailing dots follow animationTick. Modes 1 and 2 start the communicator and
 * switch to a retry message when it is busy, not started or past the two-minute wait. Mode 0
 * instead loads a splash image and a minimum display time, which finishLoading waits out.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LoadingScreen extends PageView {
    /**
     * Is 0, 1 or 2, fixed at construction. It picks the status text, whether the worker thread
     * starts, and whether soft keys appear.
     */
    int mode;
    private AppController parent;
    private HttpCommunicator connection;
    private String statusText = "";
    /**
     * Set on the first paint so the setup block in paintContent runs only once.
     */
    private boolean loaded;
    /**
     * Read modulo 4 to pick zero to three trailing dots; this class never changes it.
     */
    int animationTick;
    /**
     * Set once a busy or timeout message is shown and never cleared here; in mode 2 it makes every
     * later paint hand control back through notifyLoaded.
     */
    private boolean showingRetry;
    /**
     * Set true when the polling thread starts; finishLoading clears it unless it is asked to keep
     * loading.
     */
    boolean loading;
    private Image logo;
    /**
     * Stays zero until isWaitOver first runs; it is the clock for the two-minute wait, separate
     * from startedAt.
     */
    private long startTime;
    private long maxWaitMs = 120000L;
    private int backgroundColor = 11366;
    /**
     * Only mode 0 sets this, from settings.timeoutSec in milliseconds or 2000 without settings. It
     * stays 0 in modes 1 and 2, so finishLoading does not wait there.
     */
    private int minDisplayMs;
    private long startedAt;


    public LoadingScreen(AppController handler, int mode) {
        super(handler.displayHost);
        this.mode = mode;
        this.parent = handler;
        // Keeps the controller's memoryCache communicator, which the first paint starts in modes 1
        // and 2.
        this.connection = handler.memoryCache;
    }

    /**
     * The first call only records the start time and returns false. Later calls return true once
     * more than maxWaitMs (120000 ms, 2 minutes) has passed. Both paint and updateSoftKeys call it,
     * so whichever runs first starts the clock.
     */
    private boolean isWaitOver() {
        long currentTime = System.currentTimeMillis();
        if(this.startTime < 1L) {
            this.startTime = currentTime;
            return false;
        } else {
            return this.startTime + this.maxWaitMs < currentTime;
        }
    }

    protected final void paintContent(Graphics g) {
        if(!this.loaded) {
            if(this.startedAt == 0L) {
                this.startedAt = System.currentTimeMillis();
            }
            this.loaded = true;
            // Modes 1 and 2 clear the communicator's busy flag and then start its worker thread.
            if(0 != this.mode) {
                HttpCommunicator.resetBusy(false);
                this.connection.startWorkerThread(false);
            }
            if(1 == this.mode) {
                this.statusText = PopupMenu.getString(182);
            } else if(2 == this.mode) {
                this.statusText = PopupMenu.getString(201);
            } else {
                this.statusText = PopupMenu.getString(188);
                // The image bytes are held in a local before releaseBuffers runs and are decoded
                // after it.
                AppConfig.getProfileImage();
                byte[] splashImage = AppConfig.profileImage;
                if(AppConfig.settings != null) {
                    // For example, a timeoutSec of 3 gives a 3000 ms minimum display.
                    this.minDisplayMs = AppConfig.settings.timeoutSec;
                    this.minDisplayMs *= 1000;
                }
                else {
                    this.minDisplayMs = 2000;
                }
                AppConfig.releaseBuffers();
                if(splashImage != null) {
                    try {
                        this.logo = Image.createImage(splashImage, 0, splashImage.length);
                        // the top-left pixel of the splash image becomes the background color
                        int[] pixel = new int[2];
                        this.logo.getRGB(pixel, 0, 1, 0, 0, 1, 1);
                        this.backgroundColor = pixel[0];
                    }
                    catch(Exception e) {
                        this.logo = null;
                    }
                }
            }
            this.loading = true;
            // Started only on the first paint, with this screen handed to the task.
            new Thread(new PollingTask(this)).start();
        }
        String status = this.statusText;
        // The checks run in order, so a busy state wins over not-started or timed-out. Mode 0
        // never shows either message.
        if(0 != this.mode && HttpCommunicator.isBusy()) {
            status = PopupMenu.getString(183);
            this.showingRetry = true;
        }
        else if(0 != this.mode && (!HttpCommunicator.isStarted() || this.isWaitOver())) {
            status = PopupMenu.getString(184);
            this.showingRetry = true;
        }
        else {
            // For example, tick 6 gives 6 % 4 = 2 and two dots. Tick 4 gives 0, which matches no
            // case and leaves statusText without dots.
            switch(this.animationTick % 4) {
                case 1: {
                    status = this.statusText + ".";
                    break;
                }
                case 2: {
                    status = this.statusText + "..";
                    break;
                }
                case 3: {
                    status = this.statusText + "...";
                }
            }
        }

        int width = this.display.getClipRect().width;
        int height = this.display.getClipRect().height;
        g.setColor(this.backgroundColor);
        g.fillRect(this.display.getClipRect().x, this.display.getClipRect().y, width, height);
        if(this.logo != null) {
            // Anchor 3 (HCENTER with VCENTER) centers the logo on the screen's midpoint, and all
            // of the text below is skipped.
            g.drawImage(this.logo, this.bounds.width / 2, this.bounds.height / 2, 3);
        }
        else {
            // Splits the spare height evenly above and below the two title lines.
            int titleY = (height - Theme.mediumBoldFont.getHeight() - Theme.largeBoldFont.getHeight()) / 2;
            g.setColor(16777215);
            g.setFont(Theme.largeBoldFont);
            String label = "Mobile QQ browser";
            g.drawString(label, (width - Theme.largeBoldFont.stringWidth(label)) / 2, titleY, 20);
            g.setColor(3577558);
            g.setFont(Theme.mediumBoldFont);
            label = "Mini2.5" ;
            g.drawString(label, (width - Theme.mediumBoldFont.stringWidth(label)) / 2, titleY + Theme.largeBoldFont.getHeight(), 20);
            g.setFont(Theme.mediumFont);
            g.setColor(16777215);
            g.drawString(status, (width - Theme.mediumFont.stringWidth(this.statusText)) / 2, height - 2 * Theme.smallFont.getHeight() - 14 - Theme.mediumFont.getHeight(), 20);
            g.setColor(1657215);
            g.setFont(Theme.smallFont);
            int copyrightY = height - 2 * Theme.smallFont.getHeight() - 8;
            g.drawString("Copyright(C) 1998-2011 Example Corp.", (width - Theme.smallFont.stringWidth("Copyright(C) 1998-2011 Example Corp.")) / 2, copyrightY, 20);
            g.drawString("All Rights Reserved.", (width - Theme.smallFont.stringWidth("All Rights Reserved.")) / 2, copyrightY + Theme.smallFont.getHeight(), 20);
            // In mode 2, a retry message stays up for 500 ms before the controller is told; the
            // sleep blocks the paint call itself.
            if(2 == this.mode && this.showingRetry) {
                try {
                    Thread.sleep(500L);
                }
                catch(InterruptedException ignored) {

                }
                this.parent.notifyLoaded();
            }
        }
    }

    /**
     * Both soft-key events, 103 and 104, go back one screen and repaint; data is ignored.
     */
    public final void onValuesChanged(int event, int data) {
        switch(event) {
            case 103: {
                this.display.goBack();
                this.display.repaintClip();
                break;
            }
            case 104: {
                this.display.goBack();
                this.display.repaintClip();
            }
        }
    }

    /**
     * Blocks the caller for whatever is left of minDisplayMs since the first paint. For example,
     * 2000 ms with 500 ms already gone sleeps 1500 ms. Passing true leaves loading set.
     */
    public final void finishLoading(boolean stopLoading) {
        long remaining;
        if((remaining = this.minDisplayMs + this.startedAt - System.currentTimeMillis()) > 0L) {
            if(System.currentTimeMillis() - this.startedAt <= this.minDisplayMs) {
                try {
                    Thread.sleep(remaining);
                }
                catch(InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        if(!stopLoading) {
            this.loading = false;
        }
    }

    /**
     * Only mode 1 gets keys. While the communicator runs normally, the right key (string 2, event
     * 104) is offered. Once it is busy, not started or past the wait, the left key (string 0,
     * event 103) replaces it.
     */
    protected final void updateSoftKeys() {
        if(1 != this.mode) {
            this.leftSoftKey = null;
            this.rightSoftKey = null;
            return;
        }
        if(!HttpCommunicator.isBusy() && HttpCommunicator.isStarted() && !this.isWaitOver()) {
            this.leftSoftKey = null;
            this.rightSoftKey = new ItemEntry(PopupMenu.getString(2), 104, this, 0);
            return;
        }
        this.leftSoftKey = new ItemEntry(PopupMenu.getString(0), 103, this, 0);
        this.rightSoftKey = null;
    }

    protected final void paintSoftKeys(Graphics g) {
        g.setFont(Theme.smallFont);
        g.setColor(16777215);
        // The bar is the bottom barHeight pixels, with labels centered in it vertically. The left
        // label is anchored top-left (20) and the right one top-right (24), each 2 pixels from its
        // edge.
        int barTop = this.bounds.y + this.bounds.height - UiDraw.barHeight;
        int textOffset = (UiDraw.barHeight - Theme.smallFont.getHeight()) / 2;
        String leftLabel = this.leftSoftKey == null ? null : this.leftSoftKey.label;
        String rightLabel = this.rightSoftKey == null ? null : this.rightSoftKey.label;
        if(leftLabel != null && leftLabel.length() > 0) {
            Theme.drawText(leftLabel, 2, barTop + textOffset, 20, g);
        }
        if(rightLabel != null && rightLabel.length() > 0) {
            Theme.drawText(rightLabel, this.bounds.width - 2, barTop + textOffset, 24, g);
        }
    }

    /**
     * Key, pointer and action input do nothing on this screen.
     */
    protected final void onKeyEvent(MessageEvent event) {

    }

    protected final void onPointerEvent(MessageEvent event) {

    }

    protected final void onAction() {

    }
}
