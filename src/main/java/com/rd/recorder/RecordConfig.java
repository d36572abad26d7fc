/*
 * Holds the two start parameters, both 0, readable only through the getters.
 */
package com.rd.recorder;

/**
 * The parameters that each start message carries: one for every recording, one for live
 * streams.
 */
public class RecordConfig
{
	private int recordParam = 0;
	private int liveParam = 0;

	public int getRecordParam()
	{
		return recordParam;
	}

	public int getLiveParam()
	{
		return liveParam;
	}
}
