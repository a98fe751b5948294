#!/bin/bash
# Unpacks the AAR dependencies and links the app's resources with theirs.
set -e
T=target
mkdir -p $T/classes $T/test-classes $T/generated-sources/r $T/aar-res
RES="-S src/main/res"; PKGS=""
for aar in $T/aar/*.aar; do
  name=$(basename "$aar" .aar); dir=$T/aar-res/$name
  rm -rf "$dir"; mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d $T/classes -x 'META-INF/*' || [ $? = 11 ]
  [ -d "$dir/res" ] && [ -n "$(ls -A $dir/res)" ] && RES="$RES -S $dir/res"
  PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
done
for aar in $T/aar-test/*.aar; do
  [ -f "$T/aar/$(basename "$aar")" ] && continue
  unzip -q -o -p "$aar" classes.jar > $T/test.jar && unzip -q -o $T/test.jar -d $T/test-classes -x 'META-INF/*' || [ $? = 11 ]
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $RES \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages "${PKGS#:}"
