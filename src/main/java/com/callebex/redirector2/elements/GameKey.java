/*
 * Mutable holder for one game key string, null until set.
 */
package com.callebex.redirector2.elements;

public class GameKey {

    private String gamekey;

    public void setGameKey(String gamekey) {
        this.gamekey = gamekey;
    }

    public String getGameKey() {
        return gamekey;
    }
}
