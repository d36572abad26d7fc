/*
 * Connects app code to a native recording library and drives either local recording or live
 * streaming through one worker thread per instance. Configuration setters pass int arrays to the
 * native initialize entry point. Start, stop, frame encoding and periodic status reporting are
 * posted as messages that handleMessage runs on the worker. The started, starting, stopping and
 * paused flags are read and written under the instance lock. Native result codes go through an
 * error table and are reported as broadcasts and to a callback handler, and release must be the
 * last call.
 */
package com.rd.recorder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.opengl.EGLContext;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import java.security.InvalidParameterException;

/**
 * JAVA与C通讯的类
 */
@SuppressLint("NewApi")
class Recorder implements Handler.Callback {
    /**
     * Identifies this instance in the worker thread name, in the start message string and in the
     * start and stop broadcasts.
     */
    private int            recorderId   = 0;
    /**
     * In startRecord, 1 takes the live streaming branch and 2 the local recording branch; any
     * other value makes startRecord throw.
     */
    private int            recordType   = 0;
    private int            recordMode;
    private String         outputUrl    = null;
    /**
     * startStream treats -1 as the EGL texture path. The field is volatile so the wait loop on the
     * worker sees a change made on another thread.
     */
    private volatile int   colorSpace   = ImageFormat.NV21;
    /**
     * Set from another thread; startStream waits on the worker until it is non-null before reading
     * its native handle.
     */
    private volatile EGLContext eglContext;
    private int            textureId;
    private boolean        started;
    /**
     * True from the moment startRecord queues the start message until startStream finishes, so a
     * second start in between throws.
     */
    private boolean        starting;
    private HandlerThread  handlerThread;
    private Handler        recordHandler;
    private Handler        auxHandler;
    private Handler        callbackHandler;
    private Context        context;
    private int            nativeHandle;
    private int            mixVolume    = 10000;
    private final int      maxMixVolume = 10000;

    static {
        // The native encoder and streamer; stubs/ holds its stand-in.
        System.loadLibrary("recorder");
    }

    public int getRecordMode() {
        return recordMode;
    }

    public void setRecordType(int recordType) {
        this.recordType = recordType;
    }

    int getRecordType() {
        return recordType;
    }

    Recorder(Context context, int id, Handler callbackHandler) {
        this.context = context;
        recorderId = id;
        this.callbackHandler = callbackHandler;
        // Passes the debug flag to the native side as 1 or 0.
        initialize(7, new int[] { RecorderManager.isDebugable() ? 1 : 0 });

        handlerThread = new HandlerThread("LiveCarRecorderThread" + id);
        handlerThread.start();
        // Every message posted here is handled by this object's handleMessage on the worker
        // thread, so native start, stop and encode calls run one at a time.
        recordHandler = new Handler(handlerThread.getLooper(), this);
    }

    void release() {
        // Pending frame messages are dropped so no encode runs afterwards. The native side is
        // released once the worker has finished.
        if (recordHandler != null) {
            recordHandler.removeMessages(4);
            recordHandler.removeMessages(7);
        }
        if (handlerThread != null) {
            // quitSafely lets messages that are already due finish before the looper exits,
            // whereas quit drops every pending message.
            if (DeviceCapabilities.canQuitSafely())
                handlerThread.quitSafely();
            else
                handlerThread.quit();
            try {
                // Joining ensures that no handleMessage call is still running when recordHandler
                // is cleared below.
                handlerThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            handlerThread = null;
        }
        // With recordHandler null, pushPreviewFrame, queueFrame and stopRecord post nothing
        // further.
        recordHandler = null;
        initialize(8, null);
        callbackHandler = null;
    }

    /**
     * getColorSpace
     * 
     * @return int
     */
    int getColorSpace() {
        return colorSpace;
    }

    /**
     * setColorSpace
     * 
     */
    void setColorSpace(int colorSpace) {
        boolean extendedColorFormat = colorSpace == -1
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
        // Only NV21 is accepted, or -1 on API 18 and above. startStream treats -1 as the EGL path.
        if (colorSpace != ImageFormat.NV21 && !extendedColorFormat)
            throw new InvalidParameterException("颜色空间不支持");
        this.colorSpace = colorSpace;
    }

    /**
     * @param eglContext
     */
    void setEglContext(EGLContext eglContext) {
        this.eglContext = eglContext;
    }

    /**
     * @param textureId
     */
    void setTextureId(int textureId) {
        synchronized (this) {
            this.textureId = textureId;
        }
    }

    /**
     * 设置录制状态  
     * 
     */
    private void setStarted(boolean started) {
        synchronized (this) {
            this.started = started;
        }
    }

    /**
     * isRecording
     * 
     * @return boolean
     */
    boolean isRecording() {
        synchronized (this) {
            return started;
        }
    }

    /**
     * JNI
     */
    private native int initialize(int cmd, int[] param);

    /**
     * enableMixAudio
     * 
     * @param isEnable
     */
    public native void enableMixAudio(boolean isEnable);

    /**
     * JNI
     */
    private native void setMixAudioFactor(double factor);

    /**
     * 设置音量大小。  
     * 
     */
    public void setMixVolume(int factor) {
        // Divides by 100, so 50 gives a factor of 0.5 and 100 gives 1.0.
        setMixAudioFactor(factor / 100.0);
    }

    /**
     * 向JNI层传递会话参数。  
     * 
     */
    private void applySessionParams() {
        initialize(9, new int[] { RecorderManager.getSessionParam() });
    }

    /**
     * JNI
     */
    void setEnabledFlag(boolean enabled) {
        initialize(6, new int[] { enabled ? 1 : 0 });
    }

    /**
     * 向JNI层传递PreviewSettings类的配置文件。同时setAudioConfig函数用于向JNI层传递AudioConfig类的配置文件。
     * @param config
     */
    void setVideoConfig(PreviewSettings config) {
        // A null config is ignored, and a nonzero native return is only logged, not thrown.
        if (config != null)
            if (initialize(3, config.getConfiguration()) != 0)
                Log.e("Recorder", "配置了无效视频参数！");
    }

    /**
     * 向JNI层传递AudioConfig类的配置文件。
     * @param config
     */
    void setAudioConfig(AudioConfig config) {
        if (config != null)
            if (initialize(2, config.getConfiguration()) != 0)
                Log.e("Recorder", "配置了无效音频参数！");
    }

    /**
     * JNI
     */
    void setBitrate(int bitRate) {
        initialize(5, new int[] { bitRate });
    }

    void setRecordConfig(RecordConfig config) {
        // Sends the record parameter first and the live parameter second, as one two-element
        // array.
        initialize(10, new int[] { config.getRecordParam(), config.getLiveParam() });
    }

    void setOrientation(int orientation) {
        initialize(11, new int[] { orientation });
    }

    void setAudioSource(int source) {
        initialize(12, new int[] { source });
    }

    /**
     * JNI
     */
    private native int startStreamTransmission(String url, int colorSpace, long env, long surface, int bitRate, AudioPlayer audioPlayer);

    /**
     * JNI
     */
    public native int onBind(AudioPlayer audioPlayer);

    /**
     * setUrl
     * 
     */
    void setUrl(String url) {
        outputUrl = url;
    }

    /**
     * 开始录制，会先判断当前是否有其他录制任务，如果是本地录制，则检查本地录制是否在准备中，如果是直播，也是如此来判断操作.  
     * 
     */
    @SuppressLint("DefaultLocale")
    synchronized void startRecord() throws RecorderStateException {
        // An active recording is rejected before the record type is checked.
        if (isRecording())
            throw new RecorderStateException(-4, "录制进行中...");
        synchronized (this) {
            if (recordType == 2) {
                if (starting)
                    throw new RecorderStateException(-4, "本地录制正在准备...");
                // Builds id|recordParam|url|0; for example, id 3, param 5 and url out.mp4 give
                // "3|5|out.mp4|0". The whole string reaches the native start as its url argument.
                String msg = String.format("%d|%s|%s|0", recorderId, RecorderManager.getRecordConfig().getRecordParam(),
                        outputUrl);
                // Set before posting, so any further call throws until startStream clears the flag
                // on the worker.
                starting = true;
                recordHandler.obtainMessage(5, msg).sendToTarget();
            } else if (recordType == 1) {
                if (starting)
                    throw new RecorderStateException(-4, "直播正在准备...");
                // Live starts put the live parameter in the fourth field instead of 0.
                String param = String.format("%d|%s|%s|%s", recorderId, RecorderManager.getRecordConfig().getRecordParam(), outputUrl,
                        RecorderManager.getRecordConfig().getLiveParam());
                starting = true;
                recordHandler.obtainMessage(5, param).sendToTarget();
            } else
                throw new RecorderStateException(-1, "Start record  failed,wrong recording type!");
        }
    }

    /**
     * 在工作线程中启动推流，并广播启动结果。  
     * 
     */
    private void startStream(String outputUrl) {
        int result = 0;
        String info = "";
        try {
            long environment = 0;
            long surface = 0;
            // 当颜色空间为支持EGL时，需要等待工作线程来设置EGLContext 对象，并且此时需要获取EGLContext内部句柄。
            if (getColorSpace() == -1
                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // Loops until setEglContext supplies a context or setColorSpace moves away from
                // -1.
                while (getColorSpace() == -1 && eglContext == null)
                    ; // 等待工作线程设置EGLContext对象
                // API 21 and above expose the handle as a long through getNativeHandle; older
                // levels use the int from getHandle.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    environment = eglContext.getNativeHandle();
                else
                    environment = eglContext.getHandle();
            }
            // Session parameters are sent before the native start so the start uses the current
            // value.
            applySessionParams();
            // outputUrl holds the pipe-joined string from startRecord, surface is always 0 on this
            // path, and a return of 0 means success.
            result = startStreamTransmission(outputUrl, getColorSpace(), environment, surface, RecorderUtils.getEncodeParam(),
                    RecorderManager.getAudioPlayer());
            // Mixing settings are applied only after the native start call has returned.
            enableMixAudio(RecorderManager.isEnableMixAudio());
            setMixVolume(RecorderManager.getMixFactor());
        } catch (Exception e) {
            info = e.getMessage();
            // A start that throws has failed, even before the native side returned a code.
            if (result == 0)
                result = -1;
        }
        if (result != 0) {
            // For example, -196610 unpacks to error number 2 and becomes -8 with its message. When
            // no entry is found, live streaming reports -8 and local recording keeps the native
            // code.
            ErrorInfo errorInfo = findErrorInfo(result);
            if (errorInfo != null) {
                info = errorInfo.message;
                result = errorInfo.appResult;
            } else if (recordType == 1) // 如果是直播场景，则将返回码设置为错误码。
                result = -8;
            synchronized (this) {
                starting = false;
            }
        } else {
            // Success is broadcast as 1, and the first status report is scheduled 800 ms later.
            result = 1;
            setStarted(true);
            recordHandler.sendEmptyMessageDelayed(9, 800);
        }
        synchronized (this) {
            starting = false;
        }
        Log.d("Recorder", "onStartRecord called");
        // The broadcast is sent for both success and failure, after starting has been cleared.
        context.sendBroadcast(IntentFactory.createStartIntent(recorderId, recordType, result, info));
    }

    /**
     * 请求工作线程停止录制，如果已经在停止中则返回false
     * 
     */
    boolean stopRecord() {
        synchronized (this) {
            // stopping stays true until stopRecording finishes on the worker, so repeated calls
            // return false in the meantime.
            if (stopping)
                return false;
            stopping = true;
            if (recordHandler != null) {
                // Pending status reports and stop requests are removed so that exactly one stop
                // message with arg1 0, a non-silent stop, is queued.
                recordHandler.removeMessages(9);
                recordHandler.removeMessages(6);
                recordHandler.obtainMessage(6, 0, 0).sendToTarget();
            }
            return true;
        }
    }

    private boolean stopping;

    /**
     * 停止推流，silent为false时广播停止结果
     * 
     */
    protected void stopRecording(boolean silent) {
        synchronized (this) {
            // With nothing started, only the stopping flag is reset, and no native call or
            // broadcast follows.
            if (!started) {
                stopping = false;
                return;
            }
        }
        int code = -1;
        String info = "";
        // Queued frame encode messages are discarded before the native stop.
        recordHandler.removeMessages(7);
        recordHandler.removeMessages(4);
        code = stopStreamTransmission(RecorderManager.getAudioPlayer());
        setStarted(false);
        if (!silent) {
            // A native 0 maps to 1; a failure maps through the table or falls back to -1.
            if (code != 0) {
                ErrorInfo errorInfo = findErrorInfo(code);
                if (errorInfo != null) {
                    info = errorInfo.message;
                    code = errorInfo.appResult;
                } else
                    code = -1;
            } else
                code = 1;
            context.sendBroadcast(IntentFactory.createStopIntent(recorderId, recordType, code, info));
        }
        synchronized (this) {
            stopping = false;
        }
    }

    /**
     * JNI
     */
    public native int pauseStreamTransmission(AudioPlayer audioPlayer);

    /**
     * JNI
     */
    public native int continueStreamTransmission(AudioPlayer audioPlayer);

    /**
     * JNI
     */
    private native int stopStreamTransmission(AudioPlayer audioPlayer);

    /**
     * JNI
     */
    private native void setCameraPreviewData(byte[] data);

    /**
     * JNI
     */
    private native void setCustomData(Bitmap bitmap, byte[] data);

    /**
     * @param previewData 摄像头预览数据
     */
    void pushPreviewFrame(byte[] previewData) {
        synchronized (this) {
            // A frame is handed to native only while started and not released. Removing a pending
            // message 4 first means a burst of frames leads to a single encode of the latest data.
            if (started) {
                if (recordHandler != null) {
                    setCameraPreviewData(previewData);
                    recordHandler.removeMessages(4);
                    recordHandler.sendEmptyMessage(4);
                }
            }
        }
    }

    /**
     * Carries the two matrices of one texture frame from queueFrame to the worker.
     */
    private static class FrameJob {
        float[] previewMatrix;
        int[]   encodeMatrix;

        public FrameJob(float[] previewMatrix, int[] encodeMatrix) {
            this.previewMatrix = previewMatrix;
            this.encodeMatrix = encodeMatrix;
        }
    }

    private boolean paused = false;

    /**
     * 用于判断当前是否处于暂停状态
     * 
     * @return paused
     */
    public boolean isPaused() {
        synchronized (this) {
            return paused;
        }
    }

    /**
     * 暂停视频数据编码和推流。  
     * 
     */
    int pauseRecord() {
        if (isRecording()) {
            // A pending preview encode is dropped. The method returns the native result, or -1
            // when not recording.
            recordHandler.removeMessages(4);
            paused = true;
            int ret = pauseStreamTransmission(RecorderManager.getAudioPlayer());
            Log.e("onLivePause", ret + "...");
            return ret;
        }
        return -1;
    }

    /**
     * 恢复当前状态。  
     * 
     */
    int resumeRecord() {
        // Returns -1 when not paused; otherwise it clears the flag and returns the native resume
        // result.
        if (isPaused()) {
            paused = false;
            return continueStreamTransmission(RecorderManager.getAudioPlayer());
        }
        return -1;
    }

    private void handleFrameMessage(Message msg) {
        int result = 0;
        if (isRecording()) {
            // Message 7 encodes the texture with its rebuilt timestamp; message 4 encodes the
            // preview data last set by pushPreviewFrame.
            if (msg.what == 7) {
                // Masking the low word prevents sign extension: arg1 1 with arg2 -2147483648
                // rebuilds 0x180000000.
                long timestamp = (((long) msg.arg1) << 32) | (((long) msg.arg2) & 0xFFFFFFFFL);
                FrameJob job = (FrameJob) msg.obj;
                result = videoTextureEncodeAndTransmit(RecorderManager.isFaceFront(), textureId, timestamp, job.previewMatrix,
                        job.encodeMatrix);
            } else {
                // Holding the lock stops pushPreviewFrame from replacing the native preview data
                // during the encode.
                synchronized (this) {
                    result = videoEncodeAndTransmit();
                }
            }
            handleEncodeResult(result);
        }
    }

    /**
     * The last raw value passed to handleEncodeResult, stored before any mapping.
     */
    private int encodeResult = 0;

    int getStatus() {
        return encodeResult;
    }

    int getRecordedTime() {
        return getRecordUploadedTime();
    }

    /**
     * 处理视频编码推送的结果，如果出现异常，则停止录制并发出通知。  
     */
    private void handleEncodeResult(int encodeResult) {
        this.encodeResult = encodeResult;
        String info = "";
        // Zero or a negative value means the encode failed.
        if (encodeResult <= 0) {
            ErrorInfo errorInfo = findErrorInfo(encodeResult);
            if (errorInfo != null) {
                info = errorInfo.message;
                encodeResult = errorInfo.appResult;
            } else if (recordType == 1) {
                encodeResult = -10;
                info = "推送直播数据失败！";
            } else if (recordType == 2) {
                encodeResult = -1;
                info = "本地录制失败！";
            }
            if (encodeResult == 0) {
                Logger.writeLog("recorder.handleVideoEncodeOrNotify->" + encodeResult + "--" + info);
                Log.e("recorder.handleVideoEncodeOrNotify->", encodeResult + "--" + info);
                encodeResult = -1;
            }
            // The stop is silent because this method sends its own failure notice, both to the
            // callback handler and as a broadcast.
            stopRecording(true);
            sendCallbackMessage(encodeResult);
            Intent paramIntent = IntentFactory.createIntent(0, recordType);
            paramIntent.putExtra("result", encodeResult);
            paramIntent.putExtra("result_info", info);
            context.sendBroadcast(paramIntent);
        } else if (recordType == 1 || recordType == 2) {
            // A positive result refreshes the recorded time and frame rate through
            // RecorderManager.
            RecorderManager.updateRecordStatus(getRecordUploadedTime(), getRecordFps());
        }
    }

    /**
     * native函数，编码并推送摄像头预览数据
     * 
     */
    private native int videoEncodeAndTransmit();

    /**
     * @param timestamp 时间戳
     * @param previewMatrix 视频预览矩阵
     * @param encodeMatrix 视频帧参数
     * 
     */
    void queueFrame(long timestamp, float[] previewMatrix, int[] encodeMatrix) {
        synchronized (this) {
            if (started) {
                if (recordHandler != null) {
                    // Replaces any pending texture frame so only the newest one waits.
                    recordHandler.removeMessages(7);
                    FrameJob job = new FrameJob(previewMatrix, encodeMatrix);
                    // Splits the 64-bit timestamp into its high and low ints as arg1 and arg2.
                    recordHandler.obtainMessage(7, (int) (timestamp >> 32), (int) timestamp, job)
                            .sendToTarget();
                }
            }
        }
    }

    /**
     * native函数，用于将纹理中的视频帧编码并推送。
     * @param front 当前摄像头朝向
     * @param textureId 视频内容
     * @param timestamp 时间戳
     * @param previewMatrix 视频预览矩阵
     * @param encodeMatrix 视频帧矩阵
     */
    private native int videoTextureEncodeAndTransmit(boolean front, int textureId, long timestamp, float[] previewMatrix,
                                                     int[] encodeMatrix);

    /**
     * JNI
     */
    public native int audioEncodeAndTransmit(short[] rawData, int sampleCount);

    /**
     * 更新OSD图像。
     * 
     */
    public native int updateOSD(Bitmap bitmap, int x, int y);

    /**
     * 设置倒计时时间。  
     * 
     */
    private native int setCountdownTime(long ptsMs);

    /**
     * setAudioMute
     * 
     * @param mute
     */
    public native int setAudioMute(boolean mute);

    /**
     * 用于获取当前已经上传的录制时长
     */
    private native int getRecordUploadedTime();

    /**
     * 用于获取当前录制的帧率
     */
    private native int getRecordFps();

    /**
     * @see android.os.Handler.Callback#handleMessage(android.os.Message)
     */
    public boolean handleMessage(Message msg) {
        try {
            // After release clears recordHandler, any message that is still delivered is ignored.
            if (recordHandler != null) {
                switch (msg.what) {
                case 4: // 预览数据编码
                case 7: // 纹理数据编码
                    handleFrameMessage(msg);
                    break;
                case 5:
                    startStream(String.valueOf(msg.obj));
                    break;
                case 6:
                    // arg1 1 means a silent stop; stopRecord sends 0.
                    stopRecording(msg.arg1 == 1);
                    break;
                case 9: // 定时上报录制时长与帧率
                    // Passing 1 takes the success branch, which only updates status. The report
                    // reschedules itself every 800 ms while recording continues.
                    handleEncodeResult(1);
                    recordHandler.removeMessages(9);
                    if (isRecording()) {
                        msg = recordHandler.obtainMessage(9);
                        recordHandler.sendMessageDelayed(msg, 800);
                    }
                    break;
                default:
                    break;
                }
            }
        } catch (Exception e) {
            // Any exception is logged with the message code, and the message is reported as not
            // handled.
            Log.e("Recorder", "Check handler" + msg.what + "," + e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * @param resultCode
     */
    private void sendCallbackMessage(int resultCode) {
        // Message 1 carries the record type in arg1 and the result code in arg2.
        if (callbackHandler != null)
            callbackHandler.obtainMessage(1, recordType, resultCode).sendToTarget();
    }

    /**
     * Each entry maps a native error number to an app result code and the message that is
     * broadcast to listeners.
     */
    private static final ErrorInfo[] errorTable = { new ErrorInfo(2, -8, "连接服务器失败！"),
            new ErrorInfo(3, -10, "推送直播数据失败！"), new ErrorInfo(4, -11, "打开视频编码器失败！"),
            new ErrorInfo(5, -12, "打开音频编码器失败！"), new ErrorInfo(6, -13, "打开视频解码器失败！"),
            new ErrorInfo(7, -14, "打开音频编码器失败！"), new ErrorInfo(8, -15, "视频编码失败！"),
            new ErrorInfo(9, -16, "音频编码失败！"), new ErrorInfo(10, -17, "视频解码失败！"),
            new ErrorInfo(11, -18, "音频编码失败！"), new ErrorInfo(14, -19, "无效参数！") };


    /**
     * 根据native层的返回码查找对应的错误信息，返回码中包含出错行号和错误号。  
     * 
     */
    public static ErrorInfo findErrorInfo(int retCode) {
        int result = 0;
        int errorLine = 0;
        if (retCode < -65535) {
            result = -retCode;
            errorLine = result >> 16;
            result = result & 65535;
        }
        for (int i = 0; i < errorTable.length; i++) {
            if (errorTable[i].errorNo == result) {
                Log.e("Recorder", String.format("errorLine:%d,errorNo:%d,appResult:%d", errorLine,
                        errorTable[i].errorNo, errorTable[i].appResult));
                return errorTable[i];
            }
        }
        // An unlisted packed error number is passed on as its negative. A code with no error number
        // gives null, so the caller's own fallback code applies.
        return result == 0 ? null : new ErrorInfo(-result, -result, "", errorLine);
    }
}
