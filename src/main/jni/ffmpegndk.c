/*
 * libffmpegndk: the native half of eu.ixvetix.streamer.FfmpegNdk.
 * Packs the encoded H.264 video and AAC audio into FLV and sends it over RTMP, and decodes the
 * encoder probe's test packets.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>

#include <libavcodec/avcodec.h>
#include <libavformat/avformat.h>
#include <libavutil/channel_layout.h>

#define TYPE_VIDEO 0
#define MEDIACODEC_KEY_FRAME 1

typedef struct Packet {
    uint8_t *data;
    int size;
    int type;
    int flags;
    int64_t ts;
    struct Packet *next;
} Packet;

typedef struct {
    Packet *head, *tail;
    int count;
} PacketList;

/* streaming state */
static pthread_mutex_t queue_lock = PTHREAD_MUTEX_INITIALIZER;
static PacketList queue;
static AVFormatContext *oc;
static AVStream *video_stream, *audio_stream;
static int header_written;
static int64_t last_ts[2];
static uint8_t *video_extradata, *audio_extradata;
static int video_extradata_size, audio_extradata_size;
static int video_bitrate, video_width, video_height, audio_bitrate;

/* encoder probe state */
static PacketList test_packets;
static uint8_t **test_frames;
static int test_frame_count, test_sum_count, test_width, test_height;
static int64_t *test_u, *test_v;

/* Copies length bytes of a ByteBuffer from position into a new buffer, leaving the buffer as it is. */
static uint8_t *copy_buffer(JNIEnv *env, jobject buffer, int position, int length, int padding)
{
    uint8_t *out = av_mallocz(length + padding);
    jclass buffer_class = (*env)->FindClass(env, "java/nio/Buffer");
    jclass byte_buffer_class = (*env)->FindClass(env, "java/nio/ByteBuffer");
    jobject dup = (*env)->CallObjectMethod(env, buffer,
            (*env)->GetMethodID(env, byte_buffer_class, "duplicate", "()Ljava/nio/ByteBuffer;"));
    if (position >= 0)
        (*env)->CallObjectMethod(env, dup, (*env)->GetMethodID(env, buffer_class, "position", "(I)Ljava/nio/Buffer;"), position);
    jbyteArray bytes = (*env)->NewByteArray(env, length);
    (*env)->CallObjectMethod(env, dup, (*env)->GetMethodID(env, byte_buffer_class, "get", "([BII)Ljava/nio/ByteBuffer;"),
            bytes, 0, length);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        av_free(out);
        return NULL;
    }
    (*env)->GetByteArrayRegion(env, bytes, 0, length, (jbyte *) out);
    return out;
}

static void list_append(PacketList *list, Packet *packet)
{
    packet->next = NULL;
    if (list->tail)
        list->tail->next = packet;
    else
        list->head = packet;
    list->tail = packet;
    list->count++;
}

static Packet *list_pop(PacketList *list)
{
    Packet *packet = list->head;
    if (packet) {
        list->head = packet->next;
        if (!list->head)
            list->tail = NULL;
        list->count--;
    }
    return packet;
}

static void list_clear(PacketList *list)
{
    Packet *packet;
    while ((packet = list_pop(list))) {
        av_free(packet->data);
        free(packet);
    }
}

static Packet *new_packet(JNIEnv *env, jobject buffer, jint length, jint type, jint flags, jlong ts)
{
    Packet *packet = calloc(1, sizeof(Packet));
    packet->data = copy_buffer(env, buffer, -1, length, AV_INPUT_BUFFER_PADDING_SIZE);
    packet->size = length;
    packet->type = type;
    packet->flags = flags;
    packet->ts = ts;
    return packet;
}

JNIEXPORT void JNICALL Java_eu_ixvetix_streamer_FfmpegNdk_init(JNIEnv *env, jclass cls)
{
    avformat_network_init();
}

JNIEXPORT jint JNICALL Java_eu_ixvetix_streamer_FfmpegNdk_startStreaming(JNIEnv *env, jclass cls, jstring url, jobject activity)
{
    const char *address = (*env)->GetStringUTFChars(env, url, NULL);
    int ret = avformat_alloc_output_context2(&oc, NULL, "flv", address);
    if (ret >= 0) {
        ret = avio_open2(&oc->pb, address, AVIO_FLAG_WRITE, NULL, NULL);
        if (ret < 0) {
            avformat_free_context(oc);
            oc = NULL;
        }
    }
    (*env)->ReleaseStringUTFChars(env, url, address);
    header_written = 0;
    return ret < 0 ? ret : 0;
}

JNIEXPORT void JNICALL Java_eu_ixvetix_streamer_FfmpegNdk_setVideoProbeData(JNIEnv *env, jclass cls, jobject buffer,
        jint offset, jint size, jint bitrate, jint width, jint height)
{
    av_freep(&video_extradata);
    video_extradata = copy_buffer(env, buffer, offset, size, AV_INPUT_BUFFER_PADDING_SIZE);
    video_extradata_size = video_extradata ? size : 0;
    video_bitrate = bitrate;
    video_width = width;
    video_height = height;
}

JNIEXPORT void JNICALL Java_eu_ixvetix_streamer_FfmpegNdk_setAudioProbeData(JNIEnv *env, jclass cls, jobject buffer,
        jint offset, jint size, jint bitrate)
{
    av_freep(&audio_extradata);
    audio_extradata = copy_buffer(env, buffer, offset, size, AV_INPUT_BUFFER_PADDING_SIZE);
    audio_extradata_size = audio_extradata ? size : 0;
    audio_bitrate = bitrate;
}

static AVStream *add_stream(enum AVMediaType type, enum AVCodecID codec, int bitrate, const uint8_t *extradata, int size)
{
    AVStream *stream = avformat_new_stream(oc, NULL);
    if (!stream)
        return NULL;
    stream->time_base = (AVRational) {1, 1000};
    stream->codecpar->codec_type = type;
    stream->codecpar->codec_id = codec;
    stream->codecpar->bit_rate = bitrate;
    if (size > 0) {
        stream->codecpar->extradata = av_mallocz(size + AV_INPUT_BUFFER_PADDING_SIZE);
        memcpy(stream->codecpar->extradata, extradata, size);
        stream->codecpar->extradata_size = size;
    }
    return stream;
}

/* Whether H.264 data in Annex B holds an IDR slice: a key frame, flagged or not by its encoder. */
static int has_idr_slice(const uint8_t *data, int size)
{
    for (int i = 0; i + 3 < size; i++)
        if (data[i] == 0 && data[i + 1] == 0 && data[i + 2] == 1 && (data[i + 3] & 0x1f) == 5)
            return 1;
    return 0;
}

JNIEXPORT jboolean JNICALL Java_eu_ixvetix_streamer_FfmpegNdk_writeHeaders(JNIEnv *env, jclass cls, jint audioBitrate,
        jint videoBitrate, jint width, jint height)
{
    if (!oc)
        return JNI_FALSE;
    video_stream = add_stream(AVMEDIA_TYPE_VIDEO, AV_CODEC_ID_H264, videoBitrate, video_extradata, video_extradata_size);
    /* an encoder that gave no configuration gets AAC LC's for mono 44100 Hz */
    static const uint8_t aac_lc_mono_44100[] = {0x12, 0x08};
    int configured = audio_extradata_size >= 2;
    audio_stream = add_stream(AVMEDIA_TYPE_AUDIO, AV_CODEC_ID_AAC, audioBitrate,
            configured ? audio_extradata : aac_lc_mono_44100, configured ? audio_extradata_size : 2);
    if (!video_stream || !audio_stream)
        return JNI_FALSE;
    video_stream->codecpar->width = width;
    video_stream->codecpar->height = height;
    /* mono at 44100 Hz, as AudioCaptureTask records */
    audio_stream->codecpar->sample_rate = 44100;
    av_channel_layout_default(&audio_stream->codecpar->ch_layout, 1);
    last_ts[0] = last_ts[1] = 0;
    header_written = avformat_write_header(oc, NULL) >= 0;
    return header_written ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_eu_ixvetix_streamer_FfmpegNdk_enqueuePacket(JNIEnv *env, jclass cls, jobject buffer,
        jint length, jint type, jint flags, jlong ts)
{
    Packet *packet = new_packet(env, buffer, length, type, flags, ts);
    pthread_mutex_lock(&queue_lock);
    list_append(&queue, packet);
    pthread_mutex_unlock(&queue_lock);
}

JNIEXPORT jint JNICALL Java_eu_ixvetix_streamer_FfmpegNdk_readFrameCounter(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&queue_lock);
    int count = queue.count;
    pthread_mutex_unlock(&queue_lock);
    return count;
}

JNIEXPORT jboolean JNICALL Java_eu_ixvetix_streamer_FfmpegNdk_haveDataPackets(JNIEnv *env, jclass cls)
{
    return Java_eu_ixvetix_streamer_FfmpegNdk_readFrameCounter(env, cls) > 0 ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_eu_ixvetix_streamer_FfmpegNdk_flushPacketQueue(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&queue_lock);
    list_clear(&queue);
    pthread_mutex_unlock(&queue_lock);
}

JNIEXPORT jint JNICALL Java_eu_ixvetix_streamer_FfmpegNdk_deque(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&queue_lock);
    Packet *packet = list_pop(&queue);
    pthread_mutex_unlock(&queue_lock);
    if (!packet)
        return 0;
    int ret = AVERROR(ENOTCONN);
    if (oc && header_written) {
        int video = packet->type == TYPE_VIDEO;
        AVPacket *pkt = av_packet_alloc();
        /* FLV needs each stream's timestamps in order */
        int64_t ts = FFMAX(packet->ts, last_ts[video]);
        last_ts[video] = ts;
        av_packet_from_data(pkt, packet->data, packet->size);
        packet->data = NULL;
        pkt->stream_index = video ? video_stream->index : audio_stream->index;
        pkt->pts = pkt->dts = ts;
        if (!video || (packet->flags & MEDIACODEC_KEY_FRAME) || has_idr_slice(pkt->data, pkt->size))
            pkt->flags |= AV_PKT_FLAG_KEY;
        ret = av_write_frame(oc, pkt);
        if (ret >= 0) {
            avio_flush(oc->pb);
            ret = packet->size;
        }
        av_packet_free(&pkt);
    }
    av_free(packet->data);
    free(packet);
    return ret;
}

JNIEXPORT void JNICALL Java_eu_ixvetix_streamer_FfmpegNdk_releaseData(JNIEnv *env, jclass cls)
{
    if (oc) {
        if (header_written)
            av_write_trailer(oc);
        avio_closep(&oc->pb);
        avformat_free_context(oc);
        oc = NULL;
    }
    header_written = 0;
    video_stream = audio_stream = NULL;
    av_freep(&video_extradata);
    av_freep(&audio_extradata);
    video_extradata_size = audio_extradata_size = 0;
    Java_eu_ixvetix_streamer_FfmpegNdk_flushPacketQueue(env, cls);
}

JNIEXPORT void JNICALL Java_eu_ixvetix_streamer_FfmpegNdk_enqueueTestPacket(JNIEnv *env, jclass cls, jobject buffer,
        jint length, jint type, jint flags)
{
    list_append(&test_packets, new_packet(env, buffer, length, type, flags, 0));
}

static void free_test_frames(void)
{
    for (int i = 0; i < test_frame_count; i++)
        av_free(test_frames[i]);
    av_freep(&test_frames);
    test_frame_count = 0;
}

/* Keeps a decoded frame as planar Y, U, V with no line stride, and its U and V sums. */
static void keep_frame(const AVFrame *frame)
{
    int w = frame->width, h = frame->height, i = test_frame_count;
    test_width = w;
    test_height = h;
    uint8_t *out = av_malloc(w * h * 3 / 2);
    test_u[i] = test_v[i] = 0;
    for (int y = 0; y < h; y++)
        memcpy(out + y * w, frame->data[0] + y * frame->linesize[0], w);
    for (int plane = 1; plane <= 2; plane++) {
        uint8_t *dst = out + w * h + (plane - 1) * (w / 2) * (h / 2);
        for (int y = 0; y < h / 2; y++) {
            const uint8_t *src = frame->data[plane] + y * frame->linesize[plane];
            for (int x = 0; x < w / 2; x++) {
                dst[y * (w / 2) + x] = src[x];
                if (plane == 1)
                    test_u[i] += src[x];
                else
                    test_v[i] += src[x];
            }
        }
    }
    test_frames[test_frame_count++] = out;
}

static void receive_frames(AVCodecContext *decoder, AVFrame *frame, int count)
{
    while (avcodec_receive_frame(decoder, frame) >= 0) {
        if (test_frame_count < count
                && (frame->format == AV_PIX_FMT_YUV420P || frame->format == AV_PIX_FMT_YUVJ420P))
            keep_frame(frame);
        av_frame_unref(frame);
    }
}

JNIEXPORT jint JNICALL Java_eu_ixvetix_streamer_FfmpegNdk_testVideo(JNIEnv *env, jclass cls, jint count)
{
    free_test_frames();
    test_sum_count = 0;
    av_freep(&test_u);
    av_freep(&test_v);
    if (count <= 0)
        return -1;
    test_frames = av_calloc(count, sizeof(uint8_t *));
    test_u = av_calloc(count, sizeof(int64_t));
    test_v = av_calloc(count, sizeof(int64_t));

    /* join the kept packets: a parser splits them into frames whatever their boundaries */
    int size = 0, offset = 0;
    for (Packet *p = test_packets.head; p; p = p->next)
        size += p->size;
    uint8_t *joined = av_mallocz(size + AV_INPUT_BUFFER_PADDING_SIZE);
    for (Packet *p = test_packets.head; p; p = p->next) {
        memcpy(joined + offset, p->data, p->size);
        offset += p->size;
    }
    list_clear(&test_packets);

    const AVCodec *codec = avcodec_find_decoder(AV_CODEC_ID_H264);
    AVCodecParserContext *parser = av_parser_init(AV_CODEC_ID_H264);
    AVCodecContext *decoder = avcodec_alloc_context3(codec);
    AVPacket *pkt = av_packet_alloc();
    AVFrame *frame = av_frame_alloc();
    int ret = avcodec_open2(decoder, codec, NULL);
    for (offset = 0; ret >= 0;) {
        int used = av_parser_parse2(parser, decoder, &pkt->data, &pkt->size, joined + offset, size - offset,
                AV_NOPTS_VALUE, AV_NOPTS_VALUE, 0);
        if (used < 0)
            break;
        offset += used;
        if (pkt->size > 0 && avcodec_send_packet(decoder, pkt) >= 0)
            receive_frames(decoder, frame, count);
        if (used == 0 && pkt->size == 0)
            break;
    }
    avcodec_send_packet(decoder, NULL);
    receive_frames(decoder, frame, count);

    av_frame_free(&frame);
    av_packet_free(&pkt);
    avcodec_free_context(&decoder);
    av_parser_close(parser);
    av_free(joined);
    test_sum_count = test_frame_count;
    return test_frame_count >= count ? test_frame_count : -1;
}

JNIEXPORT jint JNICALL Java_eu_ixvetix_streamer_FfmpegNdk_getTestFrame(JNIEnv *env, jclass cls, jbyteArray frame, jint index)
{
    if (index < 0 || index >= test_frame_count)
        return -1;
    int size = test_width * test_height * 3 / 2;
    int length = (*env)->GetArrayLength(env, frame);
    if (length < size)
        size = length;
    (*env)->SetByteArrayRegion(env, frame, 0, size, (const jbyte *) test_frames[index]);
    return size;
}

JNIEXPORT jint JNICALL Java_eu_ixvetix_streamer_FfmpegNdk_getTestU(JNIEnv *env, jclass cls, jint index)
{
    return index >= 0 && index < test_sum_count ? (jint) test_u[index] : -1;
}

JNIEXPORT jint JNICALL Java_eu_ixvetix_streamer_FfmpegNdk_getTestV(JNIEnv *env, jclass cls, jint index)
{
    return index >= 0 && index < test_sum_count ? (jint) test_v[index] : -1;
}

JNIEXPORT jint JNICALL Java_eu_ixvetix_streamer_FfmpegNdk_cleanupAfterTest(JNIEnv *env, jclass cls, jint stage)
{
    int frames = test_frame_count;
    list_clear(&test_packets);
    free_test_frames();
    return frames;
}
