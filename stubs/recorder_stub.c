/*
 * Stand-in for the device's native encoder and RTMP streamer behind the native methods of
 * com.rd.recorder.Recorder (built as librecorder.so by the Maven build). It encodes nothing and
 * speaks no RTMP: it writes what Java hands it as tagged, length-prefixed records, to the target
 * file of a local recording, or over a plain TCP connection to the host and port of an rtmp://
 * target.
 *
 * A record is one tag byte, a 4-byte big-endian payload length and the payload, all numbers
 * big-endian:
 *   'H' header: text "width=..;height=..;fps=..;orientation=..;bitrate=..;params=record|live"
 *   'V' preview frame: int64 ms recorded, int32 OSD x, y, width, height, then the NV21 frame
 *   'T' texture frame: int64 timestamp, int32 texture id, int32 front (no pixels can be read here)
 *   'A' audio block: int32 source, mix enabled, mix factor x100, player bound, then int16 samples
 *       (zeros while muted)
 * Errors are packed as Recorder.findErrorInfo reads them: -(source line << 16 | error number).
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <netdb.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>

#define ERR(no) (-((__LINE__ << 16) | (no)))
#define ERR_CONNECT 2
#define ERR_LIVE_WRITE 3
#define ERR_VIDEO_ENCODE 8
#define ERR_INVALID_PARAM 14
#define FPS_WINDOW 256

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static struct {
    int debug, bitrate, enabled, session, record_param, live_param, orientation, audio_source;
    int audio[3]; /* sample rate, channels, bits per sample */
    int video[7]; /* width, height, fps, output width, output height, output from preview, front */
    int fd, is_socket, paused;
    long long start_ms, stop_ms, pause_start_ms, paused_ms;
    unsigned char *frame;
    int frame_len;
    int muted, mix_enabled, player_bound;
    double mix_factor;
    int osd[4]; /* x, y, width, height */
    long long frame_times[FPS_WINDOW];
    int frames;
} st = { .fd = -1 };

static long long now_ms(void)
{
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec * 1000LL + ts.tv_nsec / 1000000;
}

static void close_output(void)
{
    if (st.fd >= 0) {
        close(st.fd);
        st.fd = -1;
        st.stop_ms = now_ms();
    }
}

static void put32(unsigned char *p, unsigned int v)
{
    p[0] = v >> 24; p[1] = v >> 16; p[2] = v >> 8; p[3] = v;
}

static void put64(unsigned char *p, unsigned long long v)
{
    put32(p, (unsigned int) (v >> 32));
    put32(p + 4, (unsigned int) v);
}

static int write_all(const void *buf, size_t len)
{
    const unsigned char *p = buf;
    while (len > 0) {
        ssize_t n = st.is_socket ? send(st.fd, p, len, MSG_NOSIGNAL) : write(st.fd, p, len);
        if (n < 0 && errno == EINTR)
            continue;
        if (n <= 0)
            return -1;
        p += n;
        len -= n;
    }
    return 0;
}

/* Writes one record; returns 0, or the packed write error of the output's kind. */
static int write_record(char tag, const void *head, int head_len, const void *body, int body_len)
{
    unsigned char prefix[5];
    prefix[0] = tag;
    put32(prefix + 1, head_len + body_len);
    if (write_all(prefix, 5) == 0 && write_all(head, head_len) == 0 && write_all(body, body_len) == 0)
        return 0;
    return st.is_socket ? ERR(ERR_LIVE_WRITE) : ERR(ERR_VIDEO_ENCODE);
}

static long long recorded_ms(void)
{
    if (st.start_ms == 0)
        return 0;
    long long end = st.fd >= 0 ? now_ms() : st.stop_ms;
    return end - st.start_ms - st.paused_ms - (st.paused ? end - st.pause_start_ms : 0);
}

/* Writes one frame record and counts it for getRecordFps; returns 1, or the packed write error. */
static int write_frame(char tag, const void *head, int head_len, const void *body, int body_len)
{
    int ret = write_record(tag, head, head_len, body, body_len);
    if (ret != 0)
        return ret;
    st.frame_times[st.frames++ % FPS_WINDOW] = now_ms();
    return 1;
}

static int connect_rtmp(const char *target)
{
    char host[256], port[16] = "1935";
    const char *p = target + strlen("rtmp://");
    size_t n = strcspn(p, ":/");
    if (n == 0 || n >= sizeof(host))
        return -1;
    memcpy(host, p, n);
    host[n] = 0;
    if (p[n] == ':')
        snprintf(port, sizeof(port), "%.*s", (int) strcspn(p + n + 1, "/"), p + n + 1);

    struct addrinfo hints = { .ai_family = AF_UNSPEC, .ai_socktype = SOCK_STREAM }, *res, *ai;
    if (getaddrinfo(host, port, &hints, &res) != 0)
        return -1;
    int fd = -1;
    for (ai = res; ai != NULL && fd < 0; ai = ai->ai_next) {
        fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
        if (fd >= 0 && connect(fd, ai->ai_addr, ai->ai_addrlen) != 0) {
            close(fd);
            fd = -1;
        }
    }
    freeaddrinfo(res);
    return fd;
}

JNIEXPORT jint JNICALL Java_com_rd_recorder_Recorder_initialize(JNIEnv *env, jobject thiz, jint cmd, jintArray param)
{
    int v[7] = { 0 };
    int n = param == NULL ? 0 : (*env)->GetArrayLength(env, param);
    if (n > 7)
        n = 7;
    if (n > 0)
        (*env)->GetIntArrayRegion(env, param, 0, n, v);
    int ret = 0;
    pthread_mutex_lock(&lock);
    switch (cmd) {
    case 7: /* init */
    case 8: /* release */
        close_output();
        free(st.frame);
        memset(&st, 0, sizeof(st));
        st.fd = -1;
        st.debug = cmd == 7 ? v[0] : 0;
        break;
    case 2: /* audio: sample rate, channels, bits per sample */
        if (n < 3 || v[0] <= 0 || v[1] <= 0 || v[2] <= 0)
            ret = -1;
        else
            memcpy(st.audio, v, sizeof(st.audio));
        break;
    case 3: /* video: see PreviewSettings.getConfiguration */
        if (n < 3 || v[0] <= 0 || v[1] <= 0 || v[2] <= 0)
            ret = -1;
        else
            memcpy(st.video, v, sizeof(st.video));
        break;
    case 5: st.bitrate = v[0]; break;
    case 6: st.enabled = v[0]; break;
    case 9: st.session = v[0]; break;
    case 10: st.record_param = v[0]; st.live_param = v[1]; break;
    case 11: st.orientation = v[0]; break;
    case 12: st.audio_source = v[0]; break;
    default: ret = -1; break;
    }
    pthread_mutex_unlock(&lock);
    return ret;
}

/* url is the start message "id|recordParam|target|liveParam". */
JNIEXPORT jint JNICALL Java_com_rd_recorder_Recorder_startStreamTransmission(JNIEnv *env, jobject thiz, jstring url,
        jint colorSpace, jlong eglContext, jlong surface, jint bitRate, jobject audioPlayer)
{
    const char *chars = (*env)->GetStringUTFChars(env, url, NULL);
    char *msg = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, url, chars);
    char *fields[4] = { "", "", "", "" }, *rest = msg;
    for (int i = 0; i < 4 && rest != NULL; i++)
        fields[i] = strsep(&rest, "|");
    const char *target = fields[2];

    int ret = 0;
    pthread_mutex_lock(&lock);
    close_output();
    st.is_socket = strncmp(target, "rtmp://", 7) == 0;
    if (st.is_socket)
        st.fd = connect_rtmp(target);
    else
        st.fd = open(target, O_WRONLY | O_CREAT | O_TRUNC, 0644);
    if (st.fd < 0) {
        ret = st.is_socket ? ERR(ERR_CONNECT) : ERR(ERR_INVALID_PARAM);
    } else {
        char header[512];
        int len = snprintf(header, sizeof(header), "width=%d;height=%d;fps=%d;orientation=%d;bitrate=%d;params=%s|%s",
                st.video[3] > 0 ? st.video[3] : st.video[0], st.video[3] > 0 ? st.video[4] : st.video[1], st.video[2],
                st.orientation, bitRate, fields[1], fields[3]);
        ret = write_record('H', header, len, NULL, 0);
        if (ret != 0) {
            close_output();
        } else {
            st.start_ms = now_ms();
            st.paused = 0;
            st.paused_ms = 0;
            st.frames = 0;
            memset(st.frame_times, 0, sizeof(st.frame_times));
            if (audioPlayer != NULL)
                st.player_bound = 1;
        }
    }
    pthread_mutex_unlock(&lock);
    free(msg);
    return ret;
}

JNIEXPORT jint JNICALL Java_com_rd_recorder_Recorder_stopStreamTransmission(JNIEnv *env, jobject thiz, jobject player)
{
    pthread_mutex_lock(&lock);
    close_output();
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_rd_recorder_Recorder_pauseStreamTransmission(JNIEnv *env, jobject thiz, jobject player)
{
    pthread_mutex_lock(&lock);
    if (!st.paused) {
        st.paused = 1;
        st.pause_start_ms = now_ms();
    }
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_rd_recorder_Recorder_continueStreamTransmission(JNIEnv *env, jobject thiz, jobject player)
{
    pthread_mutex_lock(&lock);
    if (st.paused) {
        st.paused_ms += now_ms() - st.pause_start_ms;
        st.paused = 0;
    }
    pthread_mutex_unlock(&lock);
    return 0;
}

/* Keeps the newest preview frame for the next videoEncodeAndTransmit. */
JNIEXPORT void JNICALL Java_com_rd_recorder_Recorder_setCameraPreviewData(JNIEnv *env, jobject thiz, jbyteArray data)
{
    if (data == NULL)
        return;
    int len = (*env)->GetArrayLength(env, data);
    pthread_mutex_lock(&lock);
    unsigned char *frame = realloc(st.frame, len > 0 ? len : 1);
    if (frame != NULL) {
        st.frame = frame;
        st.frame_len = len;
        (*env)->GetByteArrayRegion(env, data, 0, len, (jbyte *) frame);
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL Java_com_rd_recorder_Recorder_videoEncodeAndTransmit(JNIEnv *env, jobject thiz)
{
    int ret = 1;
    pthread_mutex_lock(&lock);
    if (st.fd < 0) {
        ret = ERR(ERR_VIDEO_ENCODE);
    } else if (!st.paused && st.frame != NULL) {
        /* an NV21 frame holds width x height luma bytes and half as many chroma bytes */
        if (st.frame_len < st.video[0] * st.video[1] * 3 / 2) {
            ret = ERR(ERR_VIDEO_ENCODE);
        } else {
            unsigned char head[24];
            put64(head, recorded_ms());
            for (int i = 0; i < 4; i++)
                put32(head + 8 + 4 * i, st.osd[i]);
            ret = write_frame('V', head, sizeof(head), st.frame, st.frame_len);
        }
    }
    pthread_mutex_unlock(&lock);
    return ret;
}

JNIEXPORT jint JNICALL Java_com_rd_recorder_Recorder_videoTextureEncodeAndTransmit(JNIEnv *env, jobject thiz,
        jboolean front, jint textureId, jlong timestamp, jfloatArray previewMatrix, jintArray encodeMatrix)
{
    int ret = 1;
    pthread_mutex_lock(&lock);
    if (st.fd < 0) {
        ret = ERR(ERR_VIDEO_ENCODE);
    } else if (!st.paused) {
        unsigned char head[16];
        put64(head, timestamp);
        put32(head + 8, textureId);
        put32(head + 12, front ? 1 : 0);
        ret = write_frame('T', head, sizeof(head), NULL, 0);
    }
    pthread_mutex_unlock(&lock);
    return ret;
}

JNIEXPORT jint JNICALL Java_com_rd_recorder_Recorder_audioEncodeAndTransmit(JNIEnv *env, jobject thiz, jshortArray rawData,
        jint sampleCount)
{
    if (rawData == NULL || sampleCount <= 0)
        return 0;
    int len = (*env)->GetArrayLength(env, rawData);
    if (sampleCount > len)
        sampleCount = len;
    jshort *samples = calloc(sampleCount, sizeof(jshort));
    unsigned char *body = malloc(2 * (size_t) sampleCount);
    if (samples == NULL || body == NULL) {
        free(samples);
        free(body);
        return 0;
    }
    (*env)->GetShortArrayRegion(env, rawData, 0, sampleCount, samples);
    int ret = sampleCount;
    pthread_mutex_lock(&lock);
    if (st.fd >= 0 && !st.paused) {
        for (int i = 0; i < sampleCount; i++) {
            unsigned short s = st.muted ? 0 : (unsigned short) samples[i];
            body[2 * i] = s >> 8;
            body[2 * i + 1] = s;
        }
        unsigned char head[16];
        put32(head, st.audio_source);
        put32(head + 4, st.mix_enabled);
        put32(head + 8, (unsigned int) (int) (st.mix_factor * 100 + 0.5));
        put32(head + 12, st.player_bound);
        int err = write_record('A', head, sizeof(head), body, 2 * sampleCount);
        if (err != 0)
            ret = err;
    }
    pthread_mutex_unlock(&lock);
    free(samples);
    free(body);
    return ret;
}

/* Keeps the overlay's size and position for the next frames; a null bitmap clears it. */
JNIEXPORT jint JNICALL Java_com_rd_recorder_Recorder_updateOSD(JNIEnv *env, jobject thiz, jobject bitmap, jint x, jint y)
{
    int w = 0, h = 0;
    if (bitmap != NULL) {
        jclass cls = (*env)->GetObjectClass(env, bitmap);
        w = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getWidth", "()I"));
        h = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getHeight", "()I"));
    }
    pthread_mutex_lock(&lock);
    st.osd[0] = bitmap != NULL ? x : 0;
    st.osd[1] = bitmap != NULL ? y : 0;
    st.osd[2] = w;
    st.osd[3] = h;
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_rd_recorder_Recorder_setAudioMute(JNIEnv *env, jobject thiz, jboolean mute)
{
    pthread_mutex_lock(&lock);
    st.muted = mute;
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT void JNICALL Java_com_rd_recorder_Recorder_enableMixAudio(JNIEnv *env, jobject thiz, jboolean enable)
{
    pthread_mutex_lock(&lock);
    st.mix_enabled = enable;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_rd_recorder_Recorder_setMixAudioFactor(JNIEnv *env, jobject thiz, jdouble factor)
{
    pthread_mutex_lock(&lock);
    st.mix_factor = factor;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL Java_com_rd_recorder_Recorder_onBind(JNIEnv *env, jobject thiz, jobject player)
{
    pthread_mutex_lock(&lock);
    st.player_bound = player != NULL;
    pthread_mutex_unlock(&lock);
    return 0;
}

/* Custom data and a countdown have no use in this stand-in: they are accepted and dropped. */
JNIEXPORT void JNICALL Java_com_rd_recorder_Recorder_setCustomData(JNIEnv *env, jobject thiz, jobject bitmap, jbyteArray data)
{
}

JNIEXPORT jint JNICALL Java_com_rd_recorder_Recorder_setCountdownTime(JNIEnv *env, jobject thiz, jlong ptsMs)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_com_rd_recorder_Recorder_getRecordUploadedTime(JNIEnv *env, jobject thiz)
{
    pthread_mutex_lock(&lock);
    int ms = (int) recorded_ms();
    pthread_mutex_unlock(&lock);
    return ms;
}

/* The frames written in the last second. */
JNIEXPORT jint JNICALL Java_com_rd_recorder_Recorder_getRecordFps(JNIEnv *env, jobject thiz)
{
    int fps = 0;
    pthread_mutex_lock(&lock);
    long long now = now_ms();
    int n = st.frames < FPS_WINDOW ? st.frames : FPS_WINDOW;
    for (int i = 0; i < n; i++)
        if (now - st.frame_times[i] < 1000)
            fps++;
    pthread_mutex_unlock(&lock);
    return fps;
}
