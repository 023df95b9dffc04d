#!/usr/bin/env bash
# builds the native stand-ins into $1: libframe_capture.so, libnative_record.so, libturbo_utils.so
# needs gcc, the JDK's JNI headers and Debian's libturbojpeg0-dev and libpng-dev (installed by .ci/run)
set -e
mkdir -p "$1"
here="$(cd "$(dirname "$0")" && pwd)"
jdk="${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}"
[ -f "$jdk/include/jni.h" ] || jdk="$(dirname "$(dirname "$(ls /usr/lib/jvm/*/include/jni.h | head -n1)")")"
cc() { gcc -shared -fPIC -O2 -Wall -I"$jdk/include" -I"$jdk/include/linux" -o "$1/lib$2.so" "$here/$2.c" "${@:3}"; }
cc "$1" frame_capture -lpthread
cc "$1" native_record -lpthread
cc "$1" turbo_utils $(pkg-config --cflags --libs libturbojpeg libpng 2>/dev/null || echo -lturbojpeg -lpng16)
