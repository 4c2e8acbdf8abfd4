/*
 * Stands in for the FFmpeg build FFMPEGPlayer loads as libffmpeg: it only links the machine's
 * FFmpeg libraries, which libffinterface then uses.
 */
#include <libavformat/avformat.h>

unsigned ffmpeg_version(void) {
    return avformat_version();
}
