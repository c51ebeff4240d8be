#!/usr/bin/env bash
# Builds the native stand-ins (stubs/native/*.c) with gcc for this machine into OUT_DIR.
# Usage: build.sh OUT_DIR JAVA_HOME
set -eu
out=$1 jh=$2 src=$(cd "$(dirname "$0")" && pwd)
[ -d "$jh/include" ] || jh=$(dirname "$jh")   # java.home may be a jre folder
mkdir -p "$out"
build() { # $1: library name, $2: source
  local so="$out/lib$1.so"
  if [ ! -f "$so" ] || [ -n "$(find "$src" -name '*.[ch]' -newer "$so" | head -n 1)" ]; then
    gcc -shared -fPIC -O2 -Wall -I"$jh/include" -I"$jh/include/linux" -o "$so" "$src/$2" -lpthread
  fi
}
build screen_push screen_push.c
build UsbDisplay-sdk usbdisplay_sdk.c
build UsbDisplay-lib usbdisplay.c
