/*
 * Holds the capture format at fixed defaults (44100 Hz, one channel, 16-bit) and hands it out as a
 * three-element array in that order.
 */
package com.rd.recorder;

/**
 * The microphone's capture format, sent to the native side as command 2.
 */
public class AudioConfig
{
	private int inSamplerate = 44100;
	private int numChannels = 1;
	private int bitPerSample = 16;

	/** sample rate, channels, bits per sample */
	public int[] getConfiguration()
	{
		return new int[] { inSamplerate, numChannels, bitPerSample };
	}

	public int getInSamplerate()
	{
		return inSamplerate;
	}

	public int getNumChannels()
	{
		return numChannels;
	}

	public int getBitPerSample()
	{
		return bitPerSample;
	}
}
