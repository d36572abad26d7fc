/*
 * Owns one PreviewSettings, AudioConfig and RecordConfig for its lifetime. The getters return
 * those same objects, so a change made by one caller is seen by all.
 */
package com.rd.recorder;

/**
 * The recorder's configuration, as RecorderManager.getConfig() returns it.
 */
public class RecorderConfig
{
	private final PreviewSettings videoSettings = new PreviewSettings();
	private final AudioConfig audioConfig = new AudioConfig();
	private final RecordConfig recordConfig = new RecordConfig();

	public boolean isFrontCameraDefault()
	{
		return false;
	}

	public PreviewSettings getVideoSettings()
	{
		return videoSettings;
	}

	public AudioConfig getAudioConfig()
	{
		return audioConfig;
	}

	public ICustomData getCustomData()
	{
		return null;
	}

	public RecordConfig getRecordConfig()
	{
		return recordConfig;
	}
}
