package com.ixvozo.toolkit.tasks;

/**
 * Levels rise with urgency, from IDLE at 1 to ELEVATED at 4.
 */
public enum Priority {
    IDLE(1),
    REGULAR(2),
    ASAP(3),
    ELEVATED(4);

    private final int level;

    private Priority(int level) {
        this.level = level;
    }

    public int getLevel() {
        return this.level;
    }
}
