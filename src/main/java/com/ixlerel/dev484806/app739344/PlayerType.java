/*
 * Player kinds; STREAM is the only one.
 */
package com.ixlerel.dev484806.app739344;

public enum PlayerType {
    STREAM
}
