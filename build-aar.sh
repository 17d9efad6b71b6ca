#!/usr/bin/env bash
# Unpacks the AAR dependencies onto the class paths and makes R and the resource APK with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")"
aar=target/aar
mkdir -p target/classes target/test-classes target/android target/generated-sources/aapt
res_args=() packages=()
for kind in main test; do
  dest=target/classes; [ "$kind" = test ] && dest=target/test-classes
  for f in "$aar/$kind-files"/*.aar; do
    [ -e "$f" ] || continue
    d="$aar/$kind/$(basename "$f" .aar)"
    mkdir -p "$d" && unzip -qo "$f" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -e "$jar" ] && unzip -qo "$jar" -d "$dest" -x 'META-INF/*'
    done
    if [ "$kind" = main ] && [ -d "$d/res" ]; then
      res_args+=(-S "$d/res")
      if [ -s "$d/R.txt" ]; then
        packages+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
      fi
    fi
  done
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-crunch -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res_args[@]}" -A src/main/assets \
  ${extra:+--extra-packages "$extra"} -F target/android/resources.apk -J target/generated-sources/aapt
