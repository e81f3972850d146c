package com.games.gp.sdks.inf;

/**
 * Connect hooks told of each server login's result.
 */
public interface IConnect {
    void onLoginResult(boolean success);

    void onRegResult(boolean success);
}
