/*
 * Stands in for the native decoder FFMPEGPlayer loads (libffmpeg + libffinterface), which is not
 * in the tree. It hands the decoding to the machine's FFmpeg libraries (libavformat, libavcodec,
 * libswresample): compressed input is pulled through FFMPEGPlayer.read(), the first audio stream
 * is decoded to interleaved 16-bit PCM and pushed through initAudio()/writeAudio(), and the
 * payload of every script-data (subtitle or data stream) packet, such as an FLV onCuePoint, goes
 * to writeMetadata() with its time in ms. The end of input is signalled by writeAudio(size -1).
 * Decoders are handles into a small table, since the Java side keeps them in an int.
 */
#include <jni.h>
#include <pthread.h>
#include <string.h>
#include <libavformat/avformat.h>
#include <libavcodec/avcodec.h>
#include <libswresample/swresample.h>
#include <libavutil/opt.h>

#define MAX_DECODERS 32
#define IO_SIZE 16384

typedef struct {
    int used;
    volatile int stop;
    JNIEnv *env;
    jobject player;
    jbyteArray ioArray;
} Decoder;

static Decoder decoders[MAX_DECODERS];
static pthread_mutex_t table = PTHREAD_MUTEX_INITIALIZER;
static jmethodID midRead, midInitAudio, midWriteAudio, midWriteMetadata;

static Decoder *lookup(jint handle) {
    return handle > 0 && handle <= MAX_DECODERS && decoders[handle - 1].used ? &decoders[handle - 1] : NULL;
}

static void release(jint handle) {
    pthread_mutex_lock(&table);
    if (handle > 0 && handle <= MAX_DECODERS) decoders[handle - 1].used = 0;
    pthread_mutex_unlock(&table);
}

JNIEXPORT void JNICALL Java_com_brirevio_library_audio_FFMPEGPlayer_init(JNIEnv *env, jclass cls) {
    midRead = (*env)->GetMethodID(env, cls, "read", "([BI)I");
    midInitAudio = (*env)->GetMethodID(env, cls, "initAudio", "(II)V");
    midWriteAudio = (*env)->GetMethodID(env, cls, "writeAudio", "([BI)I");
    midWriteMetadata = (*env)->GetMethodID(env, cls, "writeMetadata", "([BIJ)V");
    av_log_set_level(AV_LOG_ERROR);
}

JNIEXPORT jint JNICALL Java_com_brirevio_library_audio_FFMPEGPlayer_initDecoder(JNIEnv *env, jobject obj) {
    jint handle = 0;
    pthread_mutex_lock(&table);
    for (int i = 0; i < MAX_DECODERS; i++) {
        if (!decoders[i].used) {
            memset(&decoders[i], 0, sizeof(Decoder));
            decoders[i].used = 1;
            handle = i + 1;
            break;
        }
    }
    pthread_mutex_unlock(&table);
    return handle;
}

JNIEXPORT void JNICALL Java_com_brirevio_library_audio_FFMPEGPlayer_stopDecoding(JNIEnv *env, jobject obj, jint handle) {
    Decoder *d = lookup(handle);
    if (d) d->stop = 1;
}

/* Pulls compressed bytes through the player's read(), which subclasses may override. */
static int read_packet(void *opaque, uint8_t *buf, int size) {
    Decoder *d = opaque;
    JNIEnv *env = d->env;
    if (d->stop) return AVERROR_EXIT;
    if (size > IO_SIZE) size = IO_SIZE;
    jint n = (*env)->CallIntMethod(env, d->player, midRead, d->ioArray, size);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return AVERROR(EIO);
    }
    if (n <= 0) return AVERROR_EOF;
    (*env)->GetByteArrayRegion(env, d->ioArray, 0, n, (jbyte *) buf);
    return n;
}

static int interrupted(void *opaque) {
    return ((Decoder *) opaque)->stop;
}

/* Hands size bytes to writeAudio(); a negative size is the end-of-stream marker. */
static int write_audio(Decoder *d, const uint8_t *data, int size) {
    JNIEnv *env = d->env;
    jbyteArray array = (*env)->NewByteArray(env, size > 0 ? size : 0);
    if (size > 0) (*env)->SetByteArrayRegion(env, array, 0, size, (const jbyte *) data);
    jint r = (*env)->CallIntMethod(env, d->player, midWriteAudio, array, size);
    (*env)->DeleteLocalRef(env, array);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return -1;
    }
    return r;
}

static void write_metadata(Decoder *d, const AVPacket *pkt, AVStream *st) {
    JNIEnv *env = d->env;
    jbyteArray array = (*env)->NewByteArray(env, pkt->size);
    (*env)->SetByteArrayRegion(env, array, 0, pkt->size, (const jbyte *) pkt->data);
    int64_t ms = pkt->pts == AV_NOPTS_VALUE ? 0 : av_rescale_q(pkt->pts, st->time_base, (AVRational) {1, 1000});
    (*env)->CallVoidMethod(env, d->player, midWriteMetadata, array, pkt->size, (jlong) ms);
    (*env)->DeleteLocalRef(env, array);
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
}

/* Converts every frame the codec has ready and writes it; returns <0 when the player refuses. */
static int drain(Decoder *d, AVCodecContext *codec, SwrContext **swr, AVFrame *frame, int *channels) {
    JNIEnv *env = d->env;
    while (avcodec_receive_frame(codec, frame) == 0) {
        if (!*swr) {
            AVChannelLayout out;
            *channels = frame->ch_layout.nb_channels > 1 ? 2 : 1;
            av_channel_layout_default(&out, *channels);
            if (swr_alloc_set_opts2(swr, &out, AV_SAMPLE_FMT_S16, frame->sample_rate, &frame->ch_layout,
                                    frame->format, frame->sample_rate, 0, NULL) < 0 || swr_init(*swr) < 0) {
                return -1;
            }
            (*env)->CallVoidMethod(env, d->player, midInitAudio, frame->sample_rate, *channels);
            if ((*env)->ExceptionCheck(env)) {
                (*env)->ExceptionClear(env);
                return -1;
            }
        }
        uint8_t *pcm = NULL;
        int max = swr_get_out_samples(*swr, frame->nb_samples);
        if (av_samples_alloc(&pcm, NULL, *channels, max, AV_SAMPLE_FMT_S16, 0) < 0) return -1;
        int samples = swr_convert(*swr, &pcm, max, (const uint8_t **) frame->extended_data, frame->nb_samples);
        int r = samples > 0 ? write_audio(d, pcm, samples * *channels * 2) : 0;
        av_freep(&pcm);
        av_frame_unref(frame);
        if (r < 0 || d->stop) return -1;
    }
    return 0;
}

JNIEXPORT jint JNICALL Java_com_brirevio_library_audio_FFMPEGPlayer_startDecoding(JNIEnv *env, jobject obj, jint handle, jstring filename) {
    Decoder *d = lookup(handle);
    if (!d) return -1;
    d->env = env;
    d->player = obj;
    d->ioArray = (*env)->NewByteArray(env, IO_SIZE);

    int result = -1, audio = -1, channels = 0, refused = 0;
    AVFormatContext *format = avformat_alloc_context();
    AVIOContext *io = NULL;
    AVCodecContext *codec = NULL;
    SwrContext *swr = NULL;
    AVPacket *pkt = av_packet_alloc();
    AVFrame *frame = av_frame_alloc();
    const char *path = NULL;

    format->interrupt_callback.callback = interrupted;
    format->interrupt_callback.opaque = d;
    if (filename) {
        path = (*env)->GetStringUTFChars(env, filename, NULL);
    } else {
        io = avio_alloc_context(av_malloc(IO_SIZE), IO_SIZE, 0, d, read_packet, NULL, NULL);
        format->pb = io;
    }
    if (avformat_open_input(&format, path, NULL, NULL) < 0) {
        format = NULL;
        goto done;
    }
    /* A live stream starts playing after half a second of probing, not FFmpeg's default five. */
    format->max_analyze_duration = AV_TIME_BASE / 2;
    if (avformat_find_stream_info(format, NULL) < 0) goto done;
    const AVCodec *decoder = NULL;
    audio = av_find_best_stream(format, AVMEDIA_TYPE_AUDIO, -1, -1, &decoder, 0);
    if (audio < 0 || !decoder) goto done;
    codec = avcodec_alloc_context3(decoder);
    if (avcodec_parameters_to_context(codec, format->streams[audio]->codecpar) < 0
        || avcodec_open2(codec, decoder, NULL) < 0) goto done;

    int ended = 0;
    while (!d->stop && !refused) {
        int r = av_read_frame(format, pkt);
        if (r < 0) {
            ended = r == AVERROR_EOF || r == AVERROR(EIO);
            break;
        }
        AVStream *st = format->streams[pkt->stream_index];
        if (pkt->stream_index == audio) {
            avcodec_send_packet(codec, pkt);
            refused = drain(d, codec, &swr, frame, &channels) < 0;
        } else if (st->codecpar->codec_type == AVMEDIA_TYPE_SUBTITLE || st->codecpar->codec_type == AVMEDIA_TYPE_DATA) {
            write_metadata(d, pkt, st);
        }
        av_packet_unref(pkt);
    }
    if (ended && !d->stop && !refused) {
        avcodec_send_packet(codec, NULL);
        drain(d, codec, &swr, frame, &channels);
        write_audio(d, NULL, -1);
    }
    /* A stop or a refusing player is a normal end; so is the input running out after audio. */
    result = (ended && swr) || d->stop || refused ? 0 : -1;

done:
    if (path) (*env)->ReleaseStringUTFChars(env, filename, path);
    swr_free(&swr);
    avcodec_free_context(&codec);
    av_frame_free(&frame);
    av_packet_free(&pkt);
    avformat_close_input(&format);
    if (io) {
        av_freep(&io->buffer);
        avio_context_free(&io);
    }
    (*env)->DeleteLocalRef(env, d->ioArray);
    release(handle);
    return result;
}
