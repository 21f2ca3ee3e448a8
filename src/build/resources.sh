#!/usr/bin/env bash
# Unzips the AARs onto the class path and makes R for the app, its two libraries and every AAR with Debian's aapt.
# Usage: resources.sh <target dir> <framework-res.apk>
set -euo pipefail
target=$1 framework=$2
mkdir -p "$target/classes" "$target/aar" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
packages=com.pelsavik.optimum.android:com.pelsavik.android
resdirs=()
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$target/aar/$name"
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes" -x 'META-INF/*'
    done
  fi
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$package" ] && packages="$packages:$package"
  [ -d "$dir/res" ] && resdirs+=(-S "$dir/res")
done
# Robolectric's own AARs (androidx.test) go onto the test class path
for aar in "$target"/test-aars/*.aar; do
  [ -f "$aar" ] || continue
  unzip -qo "$aar" classes.jar -d "$target/test-aar" && unzip -qo "$target/test-aar/classes.jar" -d "$target/test-classes" -x 'META-INF/*'
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${resdirs[@]}" \
  -A src/main/assets -I "$framework" -J "$target/generated-sources/r" --extra-packages "$packages" \
  -F "$target/resources.ap_"
# com/fennera/app/Manifest.java is kept in the sources
rm -f "$target/generated-sources/r/com/fennera/app/Manifest.java"
base=$(pwd)
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=com.fennera.app
PROPS
