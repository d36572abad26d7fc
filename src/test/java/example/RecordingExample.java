/*
 * Drives a CameraView end to end under Robolectric, once into a temporary file and once to a
 * socket it listens on itself. A broadcast receiver stores each result in lastResult, and
 * waitForResult spins the main looper until one arrives, so every start and stop is awaited before
 * the next step.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.os.Looper;

import com.rd.recorder.CameraView;
import com.rd.recorder.IntentFactory;
import com.rd.recorder.RecorderManager;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;

/**
 * Records a few frames to a file, then streams a few to a local listener, as an app would; the
 * host (camera, microphone, server) is Robolectric's and this class's. Run it with
 * mvn -B test -Dtest=RecordingExample
 */
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class RecordingExample
{
	/**
	 * Holds zero while no result has come; waitForResult clears it and the receiver sets it when
	 * the main looper delivers a broadcast.
	 */
	private int lastResult;

	@Test
	public void recordAndStream() throws Exception
	{
		// the host: a back camera and a microphone that gives 10 ms of sound every 10 ms
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.orientation = 90;
		ShadowCamera.addCameraInfo(0, info);
		// Each read sleeps 10 ms and then reports at most 441 samples. It returns a negative count
		// instead of sound when interrupted.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource()
		{
			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean blocking)
			{
				try
				{
					Thread.sleep(10);
				}
				catch (InterruptedException e)
				{
					return -3;
				}
				return Math.min(size, 441);
			}
		});

		// the app
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		RecorderManager.init(activity);
		activity.registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				int type = intent.getIntExtra("type", -1);
				// Status broadcasts are skipped so that only results end a wait; a result of 0
				// would not end it either.
				if (type == IntentFactory.TYPE_STATUS)
					return;
				lastResult = intent.getIntExtra("result", 0);
				System.out.println("broadcast type " + type + " result " + lastResult + " "
						+ intent.getStringExtra("result_info"));
			}
		}, new IntentFilter(IntentFactory.ACTION), Context.RECEIVER_NOT_EXPORTED);
		CameraView view = new CameraView(activity);
		activity.setContentView(view);

		File file = File.createTempFile("example", ".rec");
		view.startRecording(2, file.getPath());
		record(view);
		System.out.println("file " + file + " holds " + file.length() + " bytes");

		// Port 0 lets the system choose a free port, which the stream URL then reads back.
		try (ServerSocket server = new ServerSocket(0))
		{
			AtomicLong received = new AtomicLong();
			// Bytes are counted until read signals the end of the stream, when the sender closes
			// the connection.
			Thread listener = new Thread(() -> {
				try (Socket socket = server.accept(); InputStream in = socket.getInputStream())
				{
					byte[] buffer = new byte[65536];
					for (int n; (n = in.read(buffer)) > 0;)
						received.addAndGet(n);
				}
				catch (Exception e)
				{
					System.out.println("listener: " + e);
				}
			});
			// The listener starts first, so accept is already waiting when the recorder connects.
			listener.start();
			view.startRecording(1, "rtmp://127.0.0.1:" + server.getLocalPort() + "/live");
			record(view);
			// Waiting is capped at 5 s, so a connection that never closes cannot hang the test.
			listener.join(5000);
			System.out.println("the listener received " + received.get() + " bytes");
		}
		view.releaseResources();
	}

	/** Waits for the start, hands the preview five frames, stops and waits for the stop. */
	private void record(CameraView view) throws Exception
	{
		waitForResult();
		for (int i = 0; i < 5; i++)
		{
			// One 4:2:0 frame of 640x480 takes 1.5 bytes a pixel: 640 * 480 * 3 / 2 = 460800
			// bytes.
			shadowOf(getCamera(view)).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
			Thread.sleep(40);
		}
		view.stopRecording();
		waitForResult();
	}

	private void waitForResult() throws InterruptedException
	{
		lastResult = 0;
		// At most 500 rounds of 10 ms gives up after about 5 s without failing.
		for (int i = 0; i < 500 && lastResult == 0; i++)
		{
			// Idling runs the main looper's pending work, which is where the receiver's onReceive
			// is called.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/** The host's part: the camera that the view opened, to deliver frames as the hardware would. */
	private static Camera getCamera(CameraView view) throws Exception
	{
		// getDeclaredField skips inherited fields, so the lookup goes to the view's superclass,
		// where camera is declared.
		java.lang.reflect.Field field = view.getClass().getSuperclass().getDeclaredField("camera");
		field.setAccessible(true);
		return (Camera) field.get(view);
	}
}
