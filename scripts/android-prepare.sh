#!/usr/bin/env bash
# Prepares the Android side of the Maven build:
#  1. explodes the AARs that maven-dependency-plugin copied (target/aar-main, target/aar-test) into the class dirs;
#  2. runs Debian's aapt on the app's res and every AAR's res: R.java for each package and target/app-res.apk;
#  3. lays target/src-main: src/main/java less the files the pom's build.excludes lists.
# Usage: android-prepare.sh TARGET_DIR MANIFEST RES_DIR APP_PACKAGE SRC_DIR EXCLUDES
set -eu
target=$1 manifest=$2 res=$3 app_package=$4 src=$5 excludes=$6
framework=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || [ ! -f "$framework" ]; then
  echo "android-prepare: needs Debian's aapt and android-framework-res (apt-get install -y aapt android-framework-res)" >&2
  exit 1
fi

explode() { # $1: dir of .aar files, $2: class dir
  local aar name dir
  mkdir -p "$2" "$target/aar"
  for aar in "$1"/*.aar; do
    [ -f "$aar" ] || continue
    name=$(basename "$aar" .aar)
    dir="$target/aar/$name"
    if [ ! -f "$dir/.stamp-$(basename "$2")" ]; then
      rm -rf "$dir"; mkdir -p "$dir"
      (cd "$dir" && jar xf "$aar")
      for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then (cd "$2" && jar xf "$jar" && rm -rf META-INF); fi
      done
      touch "$dir/.stamp-$(basename "$2")"
    fi
  done
}
explode "$target/aar-main" "$target/classes"
explode "$target/aar-test" "$target/test-classes"

# aapt: the app's res first (it wins), then each main AAR's res
sources=(-S "$res") packages="org.linphone"
for aar in "$target"/aar-main/*.aar; do
  [ -f "$aar" ] || continue
  dir="$target/aar/$(basename "$aar" .aar)"
  if [ -d "$dir/res" ]; then sources+=(-S "$dir/res"); fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  if [ -n "$pkg" ]; then packages="$packages:$pkg"; fi
done
assets=()
if [ -d "$(dirname "$res")/assets" ]; then assets=(-A "$(dirname "$res")/assets"); fi
apk="$target/app-res.apk"
if [ ! -f "$apk" ] || [ -n "$(find "$manifest" "$res" "$target/aar-main" "${assets[@]:1}" -newer "$apk" 2>/dev/null | head -n 1)" ]; then
  rm -rf "$target/generated-sources/r"; mkdir -p "$target/generated-sources/r"
  aapt package -f -m --auto-add-overlay --no-version-vectors -M "$manifest" -I "$framework" \
    "${sources[@]}" "${assets[@]}" -J "$target/generated-sources/r" -F "$apk" --extra-packages "$packages"
fi

# the compiled sources: src/main/java less the excluded files
rm -rf "$target/src-main"; mkdir -p "$target/src-main"
cp -rs "$(cd "$src" && pwd)/." "$target/src-main/"
while IFS= read -r line; do
  path=${line%%#*}; path=$(echo "$path" | tr -d '[:space:]')
  if [ -n "$path" ]; then rm -f "$target/src-main/$path"; fi
done <<< "$excludes"
