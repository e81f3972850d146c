/*
 * A one-value callback that hands an asynchronous result back to the caller.
 */
package com.games.gp.sdks.inf;

public interface Action<T> {
    void onResult(T value);
}
