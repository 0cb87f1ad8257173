/*
 * Runs a background loop that, while the service is not stopped and the network is up, refreshes
 * the server list or re-checks the network and caches the outcome. Each pass sleeps three seconds,
 * then does at most one of the two jobs, with the refresh taking precedence when both intervals
 * have elapsed. It then waits up to a minute on the service's checkLock, so a notify on that lock
 * starts the next pass early.
 */
package com.renletro.reader;

class NetworkCheckThread extends Thread {

    final ReaderManagerService service;

    public NetworkCheckThread(ReaderManagerService service) {
        this.service = service;
        this.setName("BACKGROUND-NET-CHACK-THREAD");
    }

    @Override
    public void run() {
        try {
            while (!this.service.stopped) {
                if (this.service.isNetWorkEnable(ReaderManagerService.context)) {
                    try {
                        sleep(3000L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // Timestamps are set only after the work and the cache save finish, so each
                    // interval is counted from the end of the last run.
                    if (System.currentTimeMillis() - this.service.lastServiceRefresh > this.service.serviceRefreshInterval) {
                        this.service.getService(true);
                        this.service.saveToCache();
                        this.service.lastServiceRefresh = System.currentTimeMillis();
                    } else if (System.currentTimeMillis() - this.service.lastNetworkCheck > this.service.networkCheckInterval) {
                        this.service.checkNetwork(null);
                        this.service.saveToCache();
                        this.service.lastNetworkCheck = System.currentTimeMillis();
                    }

                    try {
                        synchronized (this.service.checkLock) {
                            this.service.checkLock.wait(60000L);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached once stopped is set, or after an unexpected exception ends the loop.
        ServiceLog.write(ReaderManagerService.TAG, "退出管控系统");
    }
}
