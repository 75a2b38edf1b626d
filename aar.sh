#!/bin/bash
# Run by Maven in generate-sources: unpacks the AARs that it copied into target/aar, puts their
# classes in target/classes, makes R with aapt and writes Robolectric's test_config.properties.
set -e
cd "$(dirname "$0")"
T=$PWD/target RES=() PKGS=
for aar in "$T"/aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$T/classes"
  [ -d "$dir/res" ] && RES+=(-S "$dir/res")
  PKGS+=:$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)
done
rm -rf "$T/gen" && mkdir -p "$T/gen" "$T/classes/com/android/tools"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$T/gen" -F "$T/res.apk" --extra-packages "${PKGS#:}"
javac -nowarn -d "$T/classes" $(find "$T/gen" -name R.java)
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=id.quavelor.erkammadrasah\n' \
  "$T/res.apk" "$PWD/src/main/AndroidManifest.xml" > "$T/classes/com/android/tools/test_config.properties"
