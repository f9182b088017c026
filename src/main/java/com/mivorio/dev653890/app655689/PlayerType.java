package com.mivorio.dev653890.app655689;

/** How the player gets its audio. */
public enum PlayerType {
    STREAM
}
