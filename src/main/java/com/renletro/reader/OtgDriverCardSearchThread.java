/*
 * Runs the driver's connect-and-retry sequence off the caller's thread, stores its code in
 * result[0], reports the measured delay, then notifies the lock that searchCard waits on.
 */
package com.renletro.reader;

class OtgDriverCardSearchThread extends Thread {

    final int[] result;
    final Object lock;
    final OtgReaderDriver owner;

    OtgDriverCardSearchThread(
            OtgReaderDriver owner, int[] result, Object lock) {
        this.owner = owner;
        this.result = result;
        this.lock = lock;
    }

    @Override
    public void run() {
        this.result[0] = this.owner.connectWithRetry();
        // A null callback is allowed; the delay is then not reported.
        if (this.owner.callback != null)
            this.owner.callback.onNetDelayChange(this.owner.netDelay);

        // Notifying needs the lock, which searchCard releases only while it waits.
        try {
            synchronized (this.lock) {
                this.lock.notify();
            }
        } catch (Exception e) {
        }

    }
}
