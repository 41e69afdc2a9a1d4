/*
 * Data object for a server reply: a status code, device auth and switch states, and a list of game
 * keys. status has only a getter here, and games starts as an empty list rather than null.
 */
package com.callebex.redirector2.elements;

import java.util.ArrayList;
import java.util.List;

public class HttpBinResponse {

    private int status;
    private int deviceAuthState;
    private int switchState;
    private List<GameKey> games = new ArrayList<GameKey>();

    public int getStatus() {
        return status;
    }

    public void setDeviceAuthState(int state) {
        this.deviceAuthState = state;
    }

    public int getDeviceAuthState() {
        return deviceAuthState;
    }

    public void setSwitchState(int state) {
        this.switchState = state;
    }

    public int getSwitchState() {
        return switchState;
    }

    public List<GameKey> getGames() {
        return games;
    }

    public void setGames(List<GameKey> games) {
        this.games = games;
    }
}
