#!/usr/bin/env bash
# Unpacks every AAR in $1 into $2/<name>.d (classes, libs, res, R.txt, manifest), rewrites the
# resource XML that Debian's aapt 1 can't read, and merges all the classes into $3.
set -euo pipefail
aars=$1 out=$2 classes=$3
mkdir -p "$out" "$classes"
for aar in "$aars"/*.aar; do
  dir="$out/$(basename "$aar").d"
  rm -rf "$dir" && mkdir -p "$dir"
  unzip -q -o "$aar" 'classes.jar' 'libs/*.jar' 'res/*' 'R.txt' 'AndroidManifest.xml' -d "$dir" 2>/dev/null || true
  if [ -d "$dir/res" ]; then
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
      -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
  fi
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then
      unzip -q -o "$jar" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' \
        'META-INF/*.DSA' 'module-info.class' 'META-INF/versions/*/module-info.class' -d "$classes"
    fi
  done
done
