package com.dorvolio;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The sound switch and its players: the looped game music and the click of
 * the menus.
 */
public final class SoundOptions {

    public boolean enabled = true;

    private Player music;
    private Player click;

    /** Brings the music in line with the switch: started over when on, stopped when off. */
    public void apply() {
        try {
            if (music != null) {
                // The old player is closed first, so only one music player is held.
                music.close();
                music = null;
            }
            if (enabled) {
                music = open("/music.wav");
                // -1 loops until the player is stopped or closed.
                music.setLoopCount(-1);
                music.start();
            }
        } catch (Exception e) {
            GfxUtil.logError(e);
        }
    }

    public void playClick() {
        try {
            if (click != null) {
                // Each click gets a new player, and the previous one is closed so they do not pile
                // up.
                click.close();
            }
            click = open("/click.wav");
            click.start();
        } catch (Exception e) {
            GfxUtil.logError(e);
        }
    }

    private Player open(String name) throws Exception {
        Player player = Manager.createPlayer(getClass().getResourceAsStream(name), "audio/x-wav");
        player.realize();
        return player;
    }
}
