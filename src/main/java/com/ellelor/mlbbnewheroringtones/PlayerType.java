package com.ellelor.mlbbnewheroringtones;

/**
 * How the screens play their tracks: through the player service as a stream.
 */
public enum PlayerType {
    STREAM
}
