/*
 * Runnable that calls showSplash on the held PTMainActivity each time it runs, with no checks.
 */
package com.talsavia.ptsdk.activity;

class ActivityTaskRunnable implements Runnable {
    final PTMainActivity activity;

    ActivityTaskRunnable(final PTMainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        this.activity.showSplash();
    }
}
