package com.mivorio.dev842139.app1073056;

/** Receives, on the UI thread, the tags that an AssetInfoTask or AudioFileTask has read. */
public interface LoadCallback {
    /** Never null; a field is null when the track has no such tag or could not be read. */
    void onTrackInfoLoaded(TrackInfo trackInfo);
}
