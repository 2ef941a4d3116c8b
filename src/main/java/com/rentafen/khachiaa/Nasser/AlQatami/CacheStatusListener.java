package com.rentafen.khachiaa.Nasser.AlQatami;

/**
 * The type of the screen's trackLoader, which depends on the bound cache service. Nothing calls
 * it yet.
 */
public interface CacheStatusListener {
}
