package com.rentafen.khachiaa.Nasser.AlQatami;

/**
 * How tracks are played. Only streaming playback is offered.
 */
public enum PlayerType {
    STREAM
}
