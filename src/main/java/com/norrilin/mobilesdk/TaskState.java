package com.norrilin.mobilesdk;

/**
 * State of one of the SDK's tasks (validation, activation, cropping, card processing).
 */
public enum TaskState {
    NEVER_STARTED,
    RUNNING,
    FINISHED,
    /**
     * Set for cropping when the user backs out of the card camera.
     */
    CANCELED
}
