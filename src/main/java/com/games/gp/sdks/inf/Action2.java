/*
 * A two-value callback, such as a success flag together with its message.
 */
package com.games.gp.sdks.inf;

public interface Action2<A, B> {
    void onResult(A value1, B value2);
}
