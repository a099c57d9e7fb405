#!/usr/bin/env bash
# Runs Debian's aapt once over the app's resources and every unpacked AAR's: writes R.java for the
# app package and for each library whose R.txt is non-empty, and the resource APK Robolectric reads.
# Usage: gen-r.sh <manifest> <app res> <unpacked aar dir> <gen dir> <out .ap_>
set -euo pipefail
manifest=$1 res=$2 aars=$3 gen=$4 apk=$5
framework=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
mkdir -p "$gen" "$(dirname "$apk")"
packages=() resdirs=()
for dir in "$aars"/*.aar.d; do
  [ -d "$dir/res" ] && resdirs+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$manifest" -I "$framework" \
  --custom-package tech.pelmevex.matrixxchat -J "$gen" -F "$apk" --extra-packages "$extra" -S "$res" "${resdirs[@]}"
