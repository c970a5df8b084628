package com.evdeto.exception;

/**
 * Class that prepare Runnable to handle service errors.
 * @param <T> Generic type for exception
 */
public abstract class ExceptionRunnable<T extends Exception> implements Runnable {
    /**
     * {@link Exception}
     */
    private T exception;

    @Override
    public void run() {
        // Sets the priority of whichever thread runs this, the UI thread included if it is posted
        // there. 9 is lower than the default 0.
        int previousPriority = android.os.Process.getThreadPriority(android.os.Process.myTid());
        android.os.Process.setThreadPriority(9);
        try {
            onRun();
        } finally {
            android.os.Process.setThreadPriority(previousPriority);
        }
    }

    /**
     * On Run implemnetation
     */
    public abstract void onRun();

    /**
     * Getter for {@link Exception}
     * @return {@link Exception}
     */
    public T getException() {
        // Null until setException is called.
        return exception;
    }

    /**
     * Setter for {@link Exception}
     * @param exception {@link Exception}
     */
    public void setException(T exception) {
        this.exception = exception;
    }
}
