#!/bin/sh
# Rebuilds the sample APKs the pack-server stand-in serves (Debian aapt; unsigned, no code).
cd "$(dirname "$0")" || exit 1
for app in notes mail clock; do
  aapt package -f -M "$app/AndroidManifest.xml" -S "$app/res" \
    -I /usr/share/android-framework-res/framework-res.apk -F "../data/files/apps/$app.apk" || exit 1
done
