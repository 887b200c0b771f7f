package unnamed;

/**
 * The clock of one game. Kind 1 counts up (classic and bonus boards, penalties are added to it);
 * kind 2 counts down from the time set (quest stages) and may go below 0. Created stopped at 0.
 */
public final class GameTimer {
    private int kind;
    // The value when last stopped or changed; while running, time since startedAt is added
    // (kind 1) or taken off (kind 2).
    private long base = 0L;
    private long startedAt = -1L;

    public GameTimer(int kind) {
        this.kind = kind;
    }

    /**
     * Starts or resumes from the current value. Does nothing while running.
     */
    public final void start() {
        if (startedAt < 0L) {
            startedAt = System.currentTimeMillis();
        }
    }

    /**
     * Freezes the current value. Does nothing while stopped.
     */
    public final void pause() {
        if (startedAt >= 0L) {
            base = getTime();
            startedAt = -1L;
        }
    }

    /**
     * The current value in ms.
     */
    public final long getTime() {
        if (startedAt < 0L) {
            return base;
        }
        long run = System.currentTimeMillis() - startedAt;
        return kind == 2 ? base - run : base + run;
    }

    /**
     * Sets the current value; a running timer goes on from it.
     */
    public final void setTime(long ms) {
        base = ms;
        if (startedAt >= 0L) {
            startedAt = System.currentTimeMillis();
        }
    }

    /**
     * Adds ms (either sign) to the current value.
     */
    public final void addTime(long ms) {
        base += ms;
    }

    /**
     * The clock for the crono font: digits and ':' only, never negative, fixed width. fields is
     * how many two-digit parts are shown, counted from the right of H:M:S, so 3 gives "HH:MM:SS"
     * and 2 gives "MM:SS". The leftmost part is not capped.
     */
    public final String format(int fields) {
        long seconds = getTime() / 1000L;
        if (seconds < 0L) {
            seconds = 0L;
        }
        long[] parts = new long[] { seconds / 3600L, (seconds / 60L) % 60L, seconds % 60L };
        if (fields < 1) {
            fields = 1;
        } else if (fields > 3) {
            fields = 3;
        }
        // The leftmost part shown takes in the parts above it.
        if (fields == 2) {
            parts[1] += parts[0] * 60L;
        } else if (fields == 1) {
            parts[2] = seconds;
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 3 - fields; i < 3; i++) {
            if (sb.length() > 0) {
                sb.append(':');
            }
            if (parts[i] < 10L) {
                sb.append('0');
            }
            sb.append(parts[i]);
        }
        return sb.toString();
    }
}
