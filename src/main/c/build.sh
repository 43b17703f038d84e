#!/usr/bin/env bash
# Builds the mod's native libraries with gcc.
#   bash src/main/c/build.sh OUTDIR          -> OUTDIR/libretro-bridge.so, OUTDIR/gpsp_libretro.so
#   bash src/main/c/build.sh --test OUTDIR   -> OUTDIR/netpacket_libretro.so (test core)
# Sources are found relative to the repo root; OUTDIR is taken as given.
set -euo pipefail

ROOT="$(cd "$(dirname "${BASH_SOURCE[0]}")/../../.." && pwd)"
LIBRETRO_INCLUDE=/usr/include/libretro-common
CFLAGS=(-shared -fPIC -O2 -Wall -I"$LIBRETRO_INCLUDE" -I"$ROOT/src/main/c")

TEST=0
if [ "${1:-}" = "--test" ]; then
    TEST=1
    shift
fi
if [ $# -ne 1 ]; then
    echo "usage: $0 [--test] OUTDIR" >&2
    exit 2
fi
OUT="$1"
mkdir -p "$OUT"

if [ ! -f "$LIBRETRO_INCLUDE/libretro.h" ]; then
    echo "missing $LIBRETRO_INCLUDE/libretro.h (install retroarch-dev)" >&2
    exit 1
fi

if [ "$TEST" = 1 ]; then
    gcc "${CFLAGS[@]}" -o "$OUT/netpacket_libretro.so" "$ROOT/src/test/c/netpacket_core.c"
    exit 0
fi

# JNI headers: from JAVA_HOME if it has them, else from the JDK that owns javac.
JDK=""
if [ -n "${JAVA_HOME:-}" ] && [ -f "$JAVA_HOME/include/jni.h" ]; then
    JDK="$JAVA_HOME"
elif command -v javac >/dev/null; then
    JDK="$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")"
fi
if [ -z "$JDK" ] || [ ! -f "$JDK/include/jni.h" ]; then
    echo "no JNI headers found: set JAVA_HOME to a JDK" >&2
    exit 1
fi

MULTIARCH="$(gcc -print-multiarch)"

gcc "${CFLAGS[@]}" -I"$JDK/include" -I"$JDK/include/linux" \
    -o "$OUT/libretro-bridge.so" "$ROOT/src/main/c/libretro_bridge.c" -ldl -lpthread
gcc "${CFLAGS[@]}" -DMULTIARCH="\"$MULTIARCH\"" \
    -o "$OUT/gpsp_libretro.so" "$ROOT/stubs/gpsp/gpsp_libretro.c" -ldl
