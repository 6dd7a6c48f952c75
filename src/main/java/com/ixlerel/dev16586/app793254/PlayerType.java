/*
 * Only one kind of player, the streaming one, is named here.
 */
package com.ixlerel.dev16586.app793254;

/** How a player plays its tracks. */
public enum PlayerType {
    STREAM
}
