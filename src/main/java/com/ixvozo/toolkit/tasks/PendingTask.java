package com.ixvozo.toolkit.tasks;

/**
 * A deferred callback with the argument it is to be called with; run by CallbackRunner.
 */
class PendingTask {
    interface Callback {
        void invoke(Object argument);
    }

    /**
     * Neither field is final or set by a constructor, so both are filled in after creation.
     */
    Callback callback;
    Object argument;
}
