#!/usr/bin/env bash
# Unpacks the AARs (their classes onto the class path, their res beside the app's) and makes
# R.java and the resource apk that Robolectric reads, with Debian's aapt.
set -euo pipefail
framework=$1
t=${2:-target}
rm -rf $t/aar $t/generated-sources/r
mkdir -p $t/aar $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
res=() pkgs=()
unpack() { # aar, classes destination
  local name dir
  name=$(basename "$1" .aar); dir=$t/aar/$name
  unzip -qo "$1" -d "$dir"
  [ -f "$dir/classes.jar" ] && { unzip -qqo "$dir/classes.jar" -d "$2" -x 'META-INF/*' || [ $? = 11 ]; }
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
}
unzip -qo $t/aars/library-2.4.1.apklib "src/com/viewpagerindicator/PageIndicator.java" -d $t/apklib
for a in $t/aars/main/*.aar; do unpack "$a" $t/classes; done
for a in $t/aars/test/*.aar; do [ -e "$a" ] && unpack "$a" $t/test-classes; done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I "$framework" --extra-packages "$extra" -J $t/generated-sources/r -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$(cd $t && pwd)/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.valdevel.ipos
PROPS
