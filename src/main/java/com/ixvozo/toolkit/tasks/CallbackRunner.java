package com.ixvozo.toolkit.tasks;

/**
 * Does nothing when the pending callback is null, so a task without one is skipped silently.
 */
class CallbackRunner implements Runnable {
    final PendingTask pending;

    CallbackRunner(PendingTask pending) {
        this.pending = pending;
    }

    @Override
    public void run() {
        if (this.pending.callback != null) {
            this.pending.callback.invoke(this.pending.argument);
        }
    }
}
