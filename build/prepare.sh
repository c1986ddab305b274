#!/usr/bin/env bash
# Takes the classes and resources out of the AARs that Maven fetched (target/aar), and has aapt build the
# resource package Robolectric loads plus the R classes of the libraries (the app keeps its committed R.java).
set -euo pipefail
target=$1 framework=$2 packages=$3
rm -rf "$target/aar-classes" "$target/aar-res" "$target/generated-sources/r"
mkdir -p "$target/aar-classes" "$target/aar-res" "$target/generated-sources/r"
res=()
for aar in "$target"/aar/*.aar; do
  name=$(basename "$aar" .aar) dir="$target/aar-res/$name"
  mkdir -p "$dir"
  unzip -q -o "$aar" classes.jar 'libs/*.jar' 'res/*' -d "$dir" 2>/dev/null || true
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/aar-classes"
  done
  if [ -d "$dir/res" ]; then
    # Debian's aapt (Android 10) reads neither <id name=…/> nor android:lStar.
    find "$dir/res" -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g; s#\s*android:lStar="[^"]*"##g; /<attr name="android:lStar"/d' {} +
    res+=(-S "$dir/res")
  fi
done
aapt package -f -m --auto-add-overlay --extra-packages "$packages" -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_"
rm -f "$target/generated-sources/r/xyz/ralrorio/tv/R.java"
