package com.ixvozo.toolkit.tasks;

import com.ixvozo.toolkit.license.LicenseInfo;

/**
 * Wraps a task with its run state; starts idle, with zero attempts and REGULAR priority.
 */
class ScheduledTask {
    final LicenseInfo session;
    public Task task;
    public boolean running;
    public int attempts;
    public Priority priority;

    public ScheduledTask(LicenseInfo session, Task task) {
        this.session = session;
        this.task = task;
        this.running = false;
        this.attempts = 0;
        this.priority = Priority.REGULAR;
    }
}
