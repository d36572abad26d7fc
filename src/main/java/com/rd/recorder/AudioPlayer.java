package com.rd.recorder;

/**
 * The music player whose sound the native side mixes into a recording. The app gives one through
 * RecorderManager.setAudioPlayer; the view binds it with bindAudioPlayer.
 */
public class AudioPlayer
{
}
