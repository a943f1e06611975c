#!/usr/bin/env bash
# Build step run by Maven (generate-sources): brings the unpacked AARs' classes onto the class
# path, builds R with Debian's aapt from the app's and the AARs' res, and writes the file that
# Robolectric's binary resource mode reads.
set -euo pipefail
target="$1"
base="$(cd "$(dirname "$0")/.." && pwd)"
gen="$target/generated-sources/r"
mkdir -p "$target/classes" "$target/aar-test-classes" "$gen" "$target/test-classes/com/android/tools"

res_args=()
packages="com.garlerix.shared"
for aar in $(find "$target/aars" -name '*.aar' | sort); do
  dir="${aar%.aar}"
  [ -d "$dir" ] || unzip -qo "$aar" -d "$dir"
  manifest="$dir/AndroidManifest.xml"
  case "$dir" in
    # androidx.test comes with Robolectric and belongs on the test class path only.
    */androidx/test/*) out="$target/aar-test-classes" ;;
    *) out="$target/classes" ;;
  esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qqo "$jar" -d "$out"
  done
  [ "$out" = "$target/classes" ] || continue
  # smartlocation's res needs @integer/google_play_services_version, which nothing served holds;
  # its code uses no R.
  case "$dir" in */smartlocation/*) continue ;; esac
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  packages="$packages:$(grep -o 'package="[^"]*"' "$manifest" | head -1 | cut -d'"' -f2)"
done

aapt package -f -m --auto-add-overlay \
  -J "$gen" \
  -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res_args[@]}" \
  --extra-packages "$packages" \
  -A "$base/src/main/assets" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -F "$target/resources.ap_"
# The app's own com.garlerix.driver.Manifest is the one compiled.
rm -f "$gen/com/garlerix/driver/Manifest.java"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_resource_apk=$target/resources.ap_
android_custom_package=com.garlerix.driver
PROPS
