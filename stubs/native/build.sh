#!/usr/bin/env bash
# Builds the stand-in native decoder (libffmpeg.so, libffinterface.so) for this machine into
# target/native, with gcc, the JDK's JNI headers and Debian's FFmpeg -dev packages.
set -euo pipefail
cd "$(dirname "$0")/../.."
out=target/native
mkdir -p $out
[ $out/libffinterface.so -nt stubs/native/ffinterface.c ] && [ $out/libffmpeg.so -nt stubs/native/ffmpeg.c ] && exit 0
jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
ff="$(pkg-config --cflags --libs libavformat libavcodec libswresample libavutil)"
gcc -O2 -shared -fPIC -Wl,--no-as-needed -o $out/libffmpeg.so stubs/native/ffmpeg.c $ff
gcc -O2 -shared -fPIC -I"$jdk/include" -I"$jdk/include/linux" -o $out/libffinterface.so stubs/native/ffinterface.c $ff
