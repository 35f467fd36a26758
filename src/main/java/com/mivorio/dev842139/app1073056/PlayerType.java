package com.mivorio.dev842139.app1073056;

/** How the audio screens play their tracks; streaming is the only kind. */
public enum PlayerType {
    STREAM
}
