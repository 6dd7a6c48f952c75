package com.ixlerel.dev16586.app793254;

/**
 * What keeps the audio cache: the players hold the running cache service under this type.
 */
public interface CacheController {
}
