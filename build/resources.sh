#!/usr/bin/env bash
# Called by the pom in generate-sources with target/ as $1. Unpacks each AAR that
# copy-dependencies left in $1/aars: its classes go to $1/classes (on the compile and the test
# class path), its res joins the app's res in one aapt v1 run that writes $1/resources.ap_ for
# Robolectric and an R class for each library package to $1/gen. R.java in the sources is the
# app's R, so aapt's own R for quest.side.vr.micrelay is dropped.
set -euo pipefail
T=$1
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/gen"
mkdir -p "$T/aar" "$T/aapt" "$T/gen" "$T/classes" "$T/assets" "$T/test-classes/com/android/tools"
res=(-S src/main/res)
packages=()
for f in "$T"/aars/*.aar; do
  d="$T/aar/$(basename "$f" .aar)"
  unzip -qo "$f" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$T/classes"; fi
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    res+=(-S "$d/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)")
  fi
done
# aapt v1 knows neither <id name="x"/> in values nor android:lStar (API 31).
find "$T/aar" -path '*/res/values*' -name '*.xml' -exec sed -i \
  -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
  -e 's|<attr name="android:lStar"\s*/>|<attr name="android_lStar" format="float"/>|g' {} +
# aapt v1 rejects foregroundServiceType="microphone"; Robolectric reads the real manifest.
sed 's/ android:foregroundServiceType="[^"]*"//' src/main/AndroidManifest.xml > "$T/aapt/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay -M "$T/aapt/AndroidManifest.xml" "${res[@]}" -I "$FRAMEWORK" \
  -J "$T/gen" --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$T/resources.ap_"
rm -rf "$T/gen/quest"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_merged_assets=$T/assets
android_custom_package=quest.side.vr.micrelay
EOF
