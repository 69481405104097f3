#!/usr/bin/env bash
# Android resource step of the Maven build (generate-sources); $1 is the build directory:
# puts each unpacked AAR's classes on the class path, links the app's, Capacitor's and the AARs'
# resources with Debian's aapt into target/resources.apk with their R sources, and writes the
# test_config.properties Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=${1:-target}
CAP=node_modules/@capacitor/android/capacitor/src/main
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/libres $T/assets $T/generated-sources/r $T/test-classes/com/android/tools

for f in $T/aar-files/*.aar; do
  d=$T/aars/$(basename "$f" .aar)
  [ -d "$d" ] || { mkdir -p "$d" && unzip -qo "$f" -d "$d"; }
done

res_args=(-S src/main/res -S $CAP/res)
packages=com.getcapacitor.android
for aar in $T/aars/*/; do
  name=$(basename "$aar")
  for jar in "$aar"classes.jar "$aar"libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d $T/classes; fi
  done
  packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)"
  [ -d "$aar/res" ] || continue
  # aapt v1 reads neither <id name="x"/> nor the API 31 attribute android:lStar.
  rm -rf "$T/libres/$name" && cp -r "$aar/res" "$T/libres/$name"
  find "$T/libres/$name" -name '*.xml' -exec sed -i \
    -e 's#<id name="\([^"]*\)"\s*/>#<item name="\1" type="id"/>#g' \
    -e '/<attr name="android:lStar"\s*\/>/d' {} +
  res_args+=(-S "$T/libres/$name")
done

cp -r src/main/assets/. $T/assets/
mkdir -p $T/assets/public && cp $CAP/assets/native-bridge.js $T/assets/native-bridge.js

aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -I $FRAMEWORK "${res_args[@]}" --extra-packages "$packages" \
  -A $T/assets -F $T/resources.apk -J $T/generated-sources/r

# src/main/java/com/fentador/guanji/R.java is the app's R; public.xml pins the same ids.
rm -f $T/generated-sources/r/com/fentador/guanji/R.java
# AndroidX core reads the styleable index of android:lStar, which aapt v1 had to leave out.
CORE_R=$T/generated-sources/r/androidx/core/R.java
grep -q ColorStateListItem_android_lStar $CORE_R || sed -i 's/\(public static final int ColorStateListItem_lStar = \([0-9]*\);\)/\1 public static final int ColorStateListItem_android_lStar = \2;/' $CORE_R

cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$(realpath $T)/resources.apk
android_merged_assets=$(realpath $T)/assets
PROPS
