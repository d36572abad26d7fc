/*
 * Every broadcast starts from one base intent carrying type and record_type. Start and stop
 * results add recorder_id, result and result_info through one shared helper.
 */
package com.rd.recorder;

import android.content.Intent;

/**
 * Builds the broadcasts that carry the recorder's results to the app. All share one action; the
 * extra "type" tells them apart.
 */
public class IntentFactory
{
	public static final String ACTION = "com.rd.recorder.action.RECORDER";

	/**
	 * These are the values of the type extra, and receivers match on them, as the test's await
	 * does.
	 */
	public static final int TYPE_FAILURE = 0;
	public static final int TYPE_START = 1;
	public static final int TYPE_STOP = 2;
	public static final int TYPE_STATUS = 3;
	public static final int TYPE_PREVIEW_PREPARED = 4;

	public static Intent createIntent(int type, int recordType)
	{
		Intent intent = new Intent(ACTION);
		intent.putExtra("type", type);
		intent.putExtra("record_type", recordType);
		return intent;
	}

	public static Intent createStartIntent(int recorderId, int recordType, int result, String info)
	{
		return createResultIntent(TYPE_START, recorderId, recordType, result, info);
	}

	public static Intent createStopIntent(int recorderId, int recordType, int result, String info)
	{
		return createResultIntent(TYPE_STOP, recorderId, recordType, result, info);
	}

	/**
	 * Start and stop share this helper, so both carry the same extras under the same keys.
	 */
	private static Intent createResultIntent(int type, int recorderId, int recordType, int result, String info)
	{
		Intent intent = createIntent(type, recordType);
		intent.putExtra("recorder_id", recorderId);
		intent.putExtra("result", result);
		intent.putExtra("result_info", info);
		return intent;
	}
}
