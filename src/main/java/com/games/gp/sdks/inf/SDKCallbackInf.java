/*
 * An empty callback type with no methods to implement.
 */
package com.games.gp.sdks.inf;

public interface SDKCallbackInf {
}
