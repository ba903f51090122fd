package com.galrelor.contracts.interfaces;

/**
 * Called once a task has finished, with its result.
 */
public interface TaskCallback<T> {

    void onTaskComplete(T result);

    /**
     * For tasks without a result: completes with null.
     */
    default void onTaskComplete() {
        onTaskComplete(null);
    }
}
