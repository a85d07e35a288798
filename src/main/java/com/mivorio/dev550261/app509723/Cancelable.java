package com.mivorio.dev550261.app509723;

/**
 * A running background lookup that a screen can stop.
 */
public interface Cancelable {

    boolean cancel(boolean mayInterruptIfRunning);
}
