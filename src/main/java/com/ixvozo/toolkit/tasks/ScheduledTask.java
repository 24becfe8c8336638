package com.ixvozo.toolkit.tasks;

/**
 * Wraps a task with its run state; starts idle, with zero attempts and REGULAR priority.
 */
class ScheduledTask {
    final ItemState session;
    public Task task;
    public boolean running;
    public int attempts;
    public Priority priority;

    public ScheduledTask(ItemState session, Task task) {
        this.session = session;
        this.task = task;
        this.running = false;
        this.attempts = 0;
        this.priority = Priority.REGULAR;
    }
}
