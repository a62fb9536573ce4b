#!/bin/bash
# Puts the support library's AARs to work without the Android build tools: unpacks each AAR's
# classes.jar onto the class path and links the app's resources with theirs through Debian's aapt,
# which writes R.java for the app and for each AAR package, and the resource apk Robolectric reads.
set -e
target=target
aars=$target/aars
mkdir -p $target/classes $target/test-classes $target/generated-sources/r
res=()
packages=()
for aar in $aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$aars/$name
  rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then
    case "$name" in
      *.monitor-*|*.espresso-*) (cd $target/test-classes && unzip -qo "../aars/$name/classes.jar") ;;
      *) (cd $target/classes && unzip -qo "../aars/$name/classes.jar") ;;
    esac
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  --extra-packages "$extra" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $target/generated-sources/r -F $target/resources.ap_
