/*
 * Runs a CameraView inside a Robolectric activity with one back camera at orientation 90 and a
 * scripted microphone, and checks the results through the broadcasts the library sends. A receiver
 * collects every broadcast, and await pumps the main looper until one of the wanted type arrives.
 * Frames go through the camera's preview callback, and the recorder's worker is drained after
 * each, so a test controls exactly how many frames are encoded. Output from a file or a socket is
 * parsed back into tagged records: H for the header, V for video, A for audio.
 */
package com.rd.recorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

/** What the camera view does, run as an app runs it, with Robolectric's camera and microphone. */
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class CameraViewTest
{
	/**
	 * 640*480*3/2 = 460800 bytes, the same frame size that onBeforeRecord queues for NV21.
	 */
	private static final int FRAME = 640 * 480 * 3 / 2;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Copy-on-write, so the loop in await walks a fixed snapshot while the receiver adds and await
	 * or a test removes.
	 */
	private final List<Intent> broadcasts = new CopyOnWriteArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			broadcasts.add(intent);
		}
	};
	/**
	 * Installed as the audio source in setUp, so every AudioRecord in a test reads from it.
	 */
	private final Microphone microphone = new Microphone();
	private Activity activity;
	private CameraView view;

	/** A microphone that gives 441 samples of 1000 every 10 ms, failing its first read on demand. */
	static class Microphone implements ShadowAudioRecord.AudioRecordSource
	{
		/**
		 * Set on the test thread and read by whichever thread captures audio, hence volatile.
		 */
		volatile boolean failFirstRead;
		private int reads;

		@Override
		public int readInShortArray(short[] data, int offset, int size, boolean blocking)
		{
			// The && short-circuits, so reads counts only while failing is on, and only the very
			// first read fails; later reads, such as after resumeAudio, succeed.
			if (failFirstRead && reads++ == 0)
				return -3;
			try
			{
				// 441 samples every 10 ms makes 44100 a second, the rate AudioConfig gives for one
				// channel.
				Thread.sleep(10);
			}
			catch (InterruptedException e)
			{
				return -3;
			}
			// Never fills more than the caller asked for.
			int n = Math.min(size, 441);
			Arrays.fill(data, offset, offset + n, (short) 1000);
			return n;
		}
	}

	@Before
	public void setUp()
	{
		// Starting from an empty camera list lets each test define its cameras, and lets the
		// setup-failure test remove them all again.
		ShadowCamera.clearCameraInfo();
		CameraInfo backCamera = new CameraInfo();
		// Orientation 90 is what yields a base rotation of 90 and turns the face overlay in the
		// tests below.
		backCamera.orientation = 90;
		ShadowCamera.addCameraInfo(0, backCamera);
		ShadowAudioRecord.setSource(microphone);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// init must come before any view; otherwise RecorderManager drops its broadcasts silently
		// and every await times out.
		RecorderManager.init(activity);
		activity.registerReceiver(receiver, new IntentFilter(IntentFactory.ACTION), Context.RECEIVER_NOT_EXPORTED);
	}

	@After
	public void tearDown()
	{
		// Releasing here keeps one test's camera and capture threads from reaching the next.
		if (view != null)
			view.releaseResources();
		// These are static, so a player or overlay set by one test would otherwise remain for the
		// next.
		RecorderManager.setOSDBuilder(null);
		RecorderManager.setAudioPlayer(null);
	}

	private CameraView createView()
	{
		view = new CameraView(activity);
		// Putting the view in the activity's content gives it a window, as it would have in an
		// app.
		activity.setContentView(view);
		return view;
	}

	/** Runs the main looper until a broadcast of that type arrives, and returns it. */
	private Intent await(int type)
	{
		// Five seconds of real time, because encoding and capture run on their own threads.
		long end = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < end)
		{
			// Broadcasts reach the receiver only when the paused main looper runs its queue.
			shadowOf(Looper.getMainLooper()).idle();
			for (Intent intent : broadcasts)
			{
				if (intent.getIntExtra("type", -1) == type)
				{
					// Removing the match means a later await of the same type waits for a new
					// broadcast.
					broadcasts.remove(intent);
					return intent;
				}
			}
			// Sleeping hands time to the worker and audio threads between polls.
			sleep(10);
		}
		fail("no broadcast of type " + type);
		// fail always throws; this return only satisfies the compiler.
		return null;
	}

	private static void sleep(long ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException e)
		{
			// An interrupt becomes a test failure rather than being lost.
			throw new AssertionError(e);
		}
	}

	private File startLocal() throws Exception
	{
		// Type 2 records to this file. A result of 1 in the start broadcast means the start
		// succeeded.
		File file = new File(tmp.getRoot(), "out.rec");
		(view == null ? createView() : view).startRecording(2, file.getPath());
		assertEquals(1, await(IntentFactory.TYPE_START).getIntExtra("result", 0));
		return file;
	}

	/** Hands frames to the camera's preview callback, each encoded before the next. */
	private void pushFrames(int count, int size)
	{
		for (int i = 0; i < count; i++)
		{
			shadowOf(view.camera).invokePreviewCallback(new byte[size]);
			// The worker handler is private to the recorder, so it is read by reflection; idling
			// its looper waits until the queued encode has run.
			Handler worker = ReflectionHelpers.getField(view.recorder, "recordHandler");
			shadowOf(worker.getLooper()).idle();
		}
	}

	private void stop()
	{
		// stopRecording returning true only means the stop was accepted; its result arrives later
		// as a stop broadcast.
		assertTrue(view.stopRecording());
		assertEquals(1, await(IntentFactory.TYPE_STOP).getIntExtra("result", 0));
	}

	/** The payloads of the stand-in encoder's records with that tag. */
	static List<byte[]> records(InputStream stream, char tag) throws IOException
	{
		List<byte[]> result = new ArrayList<>();
		try (DataInputStream in = new DataInputStream(stream))
		{
			while (true)
			{
				int t;
				byte[] payload;
				try
				{
					// Each record is one tag byte, then a big-endian int length, then that many
					// bytes.
					t = in.readUnsignedByte();
					payload = new byte[in.readInt()];
					in.readFully(payload);
				}
				catch (EOFException e)
				{
					// Running out at any point ends the list, so a record cut short is left out.
					return result;
				}
				if (t == tag)
					result.add(payload);
			}
		}
	}

	private static List<byte[]> records(File file, char tag) throws IOException
	{
		// The stream is closed by the try-with-resources in the overload above.
		return records(new FileInputStream(file), tag);
	}

	private Camera.Parameters params()
	{
		return view.camera.getParameters();
	}

	@Test
	public void previewOpensAndConfiguresTheCamera()
	{
		assertTrue(createView().startCameraPreview());
		assertTrue(shadowOf(view.camera).isPreviewing());
		Camera.Parameters p = params();
		// 640x480 is the PreviewSettings default.
		assertEquals(640, p.getPreviewSize().width);
		assertEquals(480, p.getPreviewSize().height);
		int[] fps = new int[2];
		p.getPreviewFpsRange(fps);
		// The fps range is in thousandths, so this is 10 to 30 fps, the top matching the 30 in
		// PreviewSettings.
		assertArrayEquals(new int[] { 10000, 30000 }, fps);
		assertEquals(Camera.Parameters.WHITE_BALANCE_AUTO, p.getWhiteBalance());
		await(IntentFactory.TYPE_PREVIEW_PREPARED);
	}

	@Test
	public void cameraThatCannotBeSetUpIsReportedAsMinus2()
	{
		// With no camera listed, opening fails; the test expects a failure broadcast with result
		// -2.
		ShadowCamera.clearCameraInfo();
		createView().startCameraPreview();
		assertEquals(-2, await(IntentFactory.TYPE_FAILURE).getIntExtra("result", 0));
	}

	@Test
	public void localRecordingWritesEachFrame() throws Exception
	{
		File file = startLocal();
		pushFrames(3, FRAME);
		stop();
		// Exactly one video record per pushed frame; audio is captured alongside, so some audio
		// records appear too.
		assertEquals(3, records(file, 'V').size());
		assertFalse(records(file, 'A').isEmpty());
	}

	@Test
	public void startErrorsAreReported() throws Exception
	{
		createView();
		// An http address for a live stream is refused at once by throwing, with code -9.
		assertStartFails(-9, 1, "http://127.0.0.1/live");

		// Binding and closing gives a port where nothing listens, so the connection is refused;
		// that failure comes back as start result -8.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		view.startRecording(1, "rtmp://127.0.0.1:" + closed.getLocalPort() + "/live");
		assertEquals(-8, await(IntentFactory.TYPE_START).getIntExtra("result", 0));

		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, getNetworkType returns 0, and the live start is refused at once
		// with -6.
		shadowOf(cm).setActiveNetworkInfo(null);
		assertStartFails(-6, 1, "rtmp://127.0.0.1/live");

		// a start that throws on the worker, here the EGL path left without a context, fails
		view.recorder.setColorSpace(-1);
		view.startRecording(2, new File(tmp.getRoot(), "c.rec").getPath());
		// Waits until the view has handed the start to the worker, so the color space is still -1
		// when the start runs.
		while (ReflectionHelpers.<Boolean>getField(view, "pendingStart"))
			shadowOf(Looper.getMainLooper()).idle();
		sleep(100);
		// Restored before the next start, which must succeed.
		view.recorder.setColorSpace(ImageFormat.NV21);
		assertEquals(-1, await(IntentFactory.TYPE_START).getIntExtra("result", 0));
		assertFalse(view.isRecording());

		view.startRecording(2, new File(tmp.getRoot(), "a.rec").getPath());
		assertEquals(1, await(IntentFactory.TYPE_START).getIntExtra("result", 0));
		// A second start while the first recording runs throws -4.
		assertStartFails(-4, 2, new File(tmp.getRoot(), "b.rec").getPath());
	}

	private void assertStartFails(int code, int type, String url)
	{
		try
		{
			view.startRecording(type, url);
			// fail throws AssertionError, which the catch below lets through, so a start that does
			// not throw fails the test.
			fail("started");
		}
		catch (RecorderStateException e)
		{
			assertEquals(code, e.getCode());
		}
	}

	@Test
	public void liveStreamSendsFramesToTheServer() throws Exception
	{
		// Port 0 takes any free port, and the stream address is built from it.
		try (ServerSocket server = new ServerSocket(0))
		{
			ByteArrayOutputStream received = new ByteArrayOutputStream();
			Thread reader = new Thread(() -> {
				try (Socket socket = server.accept())
				{
					// transferTo returns when the recorder closes its end, which stop brings
					// about.
					socket.getInputStream().transferTo(received);
				}
				catch (IOException e)
				{
					// the assertions below see what arrived
				}
			});
			reader.start();
			createView().startRecording(1, "rtmp://127.0.0.1:" + server.getLocalPort() + "/live");
			assertEquals(1, await(IntentFactory.TYPE_START).getIntExtra("result", 0));
			pushFrames(2, FRAME);
			stop();
			reader.join(5000);
			// The socket carries the same record format as a file: two frames give two video
			// records.
			assertEquals(2, records(new ByteArrayInputStream(received.toByteArray()), 'V').size());
		}
	}

	@Test
	public void pausedRecordingWritesNoFrames() throws Exception
	{
		File file = startLocal();
		view.setRecording(false);
		assertTrue(view.isPaused());
		// -3 is the status the test expects while paused, against 1 while recording.
		assertEquals(-3, view.getRecordStatus());
		// Frames pushed while paused are dropped, so only the one pushed after resuming is
		// written.
		pushFrames(2, FRAME);
		view.setRecording(true);
		assertFalse(view.isPaused());
		pushFrames(1, FRAME);
		stop();
		assertEquals(1, records(file, 'V').size());
	}

	@Test
	public void recordStatusComesFromTheNativeSide() throws Exception
	{
		startLocal();
		pushFrames(3, FRAME);
		// A short wait lets the status from the encoded frames arrive before it is read.
		sleep(20);
		assertEquals(1, view.getRecordStatus());
		assertTrue(view.getRecordedTime() > 0);
		// each frame reports status too: only the report every 800 ms is looked at
		shadowOf(Looper.getMainLooper()).idle();
		broadcasts.clear();
		// Moving the clock 800 ms makes the periodic status report fire.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
		Intent status = await(IntentFactory.TYPE_STATUS);
		assertTrue(status.getIntExtra("recorded_time", 0) > 0);
		// The three frames pushed give an fps of 3 in the report.
		assertEquals(3, status.getIntExtra("fps", 0));
	}

	@Test
	public void encodeFailureStopsRecordingAndCapture() throws Exception
	{
		startLocal();
		// 16 bytes is far short of a 460800-byte frame, so encoding fails; the test expects -15,
		// the recording stopped and the audio thread gone.
		pushFrames(1, 16);
		Intent failure = await(IntentFactory.TYPE_FAILURE);
		assertEquals(-15, failure.getIntExtra("result", 0));
		assertFalse(view.isRecording());
		Object audioThread = ReflectionHelpers.getField(view, "audioThread");
		assertNull(audioThread);
	}

	@Test
	public void torchAndColorEffectReachTheCamera()
	{
		createView().startCameraPreview();
		// The torch must be among the supported flash modes, or the view cannot light it.
		shadowOf(params()).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
		view.releaseCamera();
		// set with no camera open, the torch is lit when the camera opens
		view.setFlashOn(true);
		view.startCameraPreview();
		assertTrue(view.isFlashOn());
		assertTrue(view.isTorchEnabled());

		// Adding mono to the supported effects lets setColorEffect apply it.
		params().set("effect-values", "none,mono");
		view.setColorEffect(Camera.Parameters.EFFECT_MONO);
		// Turning the torch off leaves the color effect in place.
		view.setFlashOn(false);
		assertEquals(Camera.Parameters.EFFECT_MONO, params().getColorEffect());
		assertFalse(view.isFlashOn());
	}

	@Test
	public void focusAutoFocusesTheBackCamera()
	{
		createView().startCameraPreview();
		// Autofocus applies only in a mode such as auto.
		params().setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
		view.focusAt(-1, -1);
		// The focus request runs from the main looper, so it is idled before checking.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(view.camera).hasRequestedAutoFocus());
	}

	@Test
	public void zoomHandlerGetsTheCameraAndSetsItsZoom()
	{
		final List<String> calls = new ArrayList<>();
		createView().setZoomHandler(new ICameraZoomHandler()
		{
			public void setMainCamera(Camera camera)
			{
				calls.add("camera");
			}

			public void initializeZoom()
			{
				calls.add("init");
			}

			public void setZoomState(int zoom)
			{
				calls.add("zoom " + zoom);
			}

			public int getZoomValue()
			{
				return 4;
			}
		});
		view.startCameraPreview();
		params().set("zoom-supported", "true");
		// Applying the parameters, with zoom now supported, sets the camera to the handler's value
		// of 4.
		view.applyCameraParameters();
		assertEquals(4, params().getZoom());
		view.resetZoom();
		// The camera is handed over on open, then initializeZoom, and resetZoom sends 0.
		assertEquals(Arrays.asList("camera", "init", "zoom 0"), calls);
	}

	@Test
	public void detectedFacesAreDrawnAndReleased()
	{
		createView().startCameraPreview();
		// Runs the face task that onPreviewStarted posted, which starts detection.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(view.isFaceDetecting());

		Camera.Face face = new Camera.Face();
		face.rect = new Rect(-1000, -1000, 0, 0);
		// The listener the view registered with the camera, reached by reflection to feed it a
		// face.
		Camera.FaceDetectionListener listener = ReflectionHelpers.getField(view.camera, "mFaceListener");
		listener.onFaceDetection(new Camera.Face[] { face }, view.camera);
		// Runs the 501 message that FaceDetectionListener posted, which draws the overlay.
		shadowOf(Looper.getMainLooper()).idle();
		Bitmap overlay = view.faceBitmap;
		assertNotNull(overlay);
		// rotated by 90 for the back camera, the face's top left quarter lands at the top right
		assertEquals(480, overlay.getWidth());
		// With width 480 the face maps to x 240..480 in the top half, so its right edge falls on
		// column 479 while column 0 stays empty.
		assertTrue(overlay.getPixel(479, 160) != 0);
		assertEquals(0, overlay.getPixel(0, 160));

		view.releaseCamera();
		// Releasing the camera drops the overlay as well.
		assertNull(view.faceBitmap);
	}

	@Test
	public void osdOverlayIsHandedToTheRecorder() throws Exception
	{
		// The builder must be installed before the view starts recording for the view to add its
		// overlay.
		installOverlay();
		File file = startLocal();
		// The overlay is the view's only child.
		assertEquals(1, view.getChildCount());
		// the refresh that runs every 150 ms
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
		pushFrames(1, FRAME);
		// The first reattach detaches the overlay and the second puts it back; the frame pushed
		// while it is detached carries none.
		view.reattach();
		assertEquals(0, view.getChildCount());
		pushFrames(1, FRAME);
		view.reattach();
		assertEquals(1, view.getChildCount());
		stop();
		List<byte[]> frames = records(file, 'V');
		// The bounds 8,6 to 108,56 become x 8, y 6, width 100, height 50.
		assertEquals(Arrays.asList(8, 6, 100, 50), osd(frames.get(0)));
		// Zeros mean the frame had no overlay.
		assertEquals(Arrays.asList(0, 0, 0, 0), osd(frames.get(1)));
	}

	/** The app's overlay: a 100x50 image at 8, 6. */
	private static void installOverlay()
	{
		RecorderManager.setOSDBuilder(new OSDBuilder()
		{
			protected View createView(Context context)
			{
				return new View(context);
			}

			public Bitmap refreshOSD(View v, boolean recording, Rect bounds)
			{
				// The bounds are narrowed to where the 100x50 image lies.
				bounds.set(8, 6, 108, 56);
				return Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888);
			}
		});
	}

	private static List<Integer> osd(byte[] frame)
	{
		// Reads four big-endian ints that start 8 bytes into the frame record.
		ByteBuffer b = ByteBuffer.wrap(frame, 8, 16);
		return Arrays.asList(b.getInt(), b.getInt(), b.getInt(), b.getInt());
	}

	@Test
	public void muteAndMusicMixChangeTheAudioRecorded() throws Exception
	{
		File file = startLocal();
		// Waits up to 5 s for the first audio record, so that it comes before any change.
		for (int i = 0; i < 500 && records(file, 'A').isEmpty(); i++)
			sleep(10);
		view.setAudioMuted(true);
		view.setMixAudioEnabled(true);
		RecorderManager.setAudioPlayer(new AudioPlayer());
		view.bindAudioPlayer();
		view.setAudioSource(5);
		sleep(100);
		stop();
		List<byte[]> audio = records(file, 'A');
		ByteBuffer first = ByteBuffer.wrap(audio.get(0));
		// The first record has 10000, the mix factor, as its third int, and the microphone's
		// sample of 1000.
		assertEquals(Arrays.asList(0, 0, 10000, 0), Arrays.asList(first.getInt(), first.getInt(), first.getInt(), first.getInt()));
		assertEquals(1000, first.getShort());
		ByteBuffer last = ByteBuffer.wrap(audio.get(audio.size() - 1));
		// After the changes, source 5 appears, two flags become 1, the mix factor stays 10000, and
		// the sample is 0.
		assertEquals(Arrays.asList(5, 1, 10000, 1), Arrays.asList(last.getInt(), last.getInt(), last.getInt(), last.getInt()));
		assertEquals(0, last.getShort());
	}

	@Test
	public void rotationFollowsDisplayAndCameraAndIsSentOnStart() throws Exception
	{
		createView();
		// Both are 90 here, the second coming from the camera's orientation of 90.
		assertEquals(90, view.getScreenRotation());
		assertEquals(90, view.getBaseRotation());
		// An offset of 90 on a base of 90 gives 180.
		view.setRotationOffset(90);
		assertEquals(180, view.getRotationWithOffset());
		File file = startLocal();
		view.setRotationOffset(0);
		// Changing the offset during recording leaves the rotation at 180, the value in effect at
		// the start.
		assertEquals(180, view.getRotationWithOffset());
		stop();
		String header = new String(records(file, 'H').get(0), StandardCharsets.US_ASCII);
		// The header written at the start records that rotation.
		assertTrue(header, header.contains("orientation=180"));
	}

	@Test
	public void outputSettingsAreKept()
	{
		// An empty format falls back to jpg.
		createView().setFormat("");
		assertEquals("jpg", view.getFormat());
		view.setFormat("png");
		assertEquals("png", view.getFormat());
		view.setOutputEnabled(true);
		view.setLocked(true);
		assertTrue(view.isOutputEnabled());
		assertTrue(view.isLocked());
		// isReady stays false even with output enabled and locked.
		assertFalse(view.isReady());
	}

	@Test
	public void failedFirstAudioReadIsMinus3AndResumeAudioStartsAgain() throws Exception
	{
		microphone.failFirstRead = true;
		createView().startRecording(2, new File(tmp.getRoot(), "out.rec").getPath());
		// The thread is read before its failure clears the view's field, so its microphone can be
		// checked afterwards.
		Object failedThread = ReflectionHelpers.getField(view, "audioThread");
		assertEquals(-3, await(IntentFactory.TYPE_FAILURE).getIntExtra("result", 0));
		assertFalse(view.isRecording());
		// its microphone is let go
		assertNull(ReflectionHelpers.getField(failedThread, "audioRecord"));

		// failFirstRead is still set, but only the first read fails, so this start succeeds.
		view.resumeAudio();
		assertEquals(1, await(IntentFactory.TYPE_START).getIntExtra("result", 0));
		assertTrue(view.isRecording());
	}

	@Test
	public void releaseFreesCaptureCameraAndOverlay() throws Exception
	{
		installOverlay();
		startLocal();
		Camera camera = view.camera;
		// a stop queued behind the worker's current task still runs when the view is released
		Handler worker = ReflectionHelpers.getField(view.recorder, "recordHandler");
		// Keeps the worker busy for 200 ms, so the stop is still queued when release runs.
		worker.post(() -> sleep(200));
		assertTrue(view.stopRecording());
		view.releaseResources();
		assertEquals(1, await(IntentFactory.TYPE_STOP).getIntExtra("result", 0));
		assertTrue(shadowOf(camera).isReleased());
		assertNull(view.camera);
		assertNull(ReflectionHelpers.getField(view, "audioThread"));
		assertNull(view.osdBuilder);
		assertEquals(0, view.getChildCount());
		// Set to null so tearDown does not release the view a second time.
		view = null;
	}
}
