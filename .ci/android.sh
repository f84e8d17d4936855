#!/bin/bash
# Unpacks the AAR and apklib dependencies, runs aapt for R and the resource apk, and writes
# Robolectric's test_config.properties. Run by Maven at generate-sources.
set -e
cd "$(dirname "$0")/.."
t=target; mkdir -p $t/classes $t/generated-sources/r
res=(-S src/main/res); pk=com.garvitra
for a in $t/libs/*.aar; do
  d=$t/libs/$(basename $a .aar); rm -rf $d; mkdir -p $d; unzip -qo $a -d $d
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $t/classes
  if [ -d $d/res ] && [ -n "$(ls $d/res)" ]; then
    res+=(-S $d/res); pk=$pk:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
  fi
done
for a in $t/libs/*.apklib; do
  rm -rf $t/libs/ptr; mkdir -p $t/libs/ptr; unzip -qo $a -d $t/libs/ptr
  res+=(-S $t/libs/ptr/res); pk=$pk:com.handmark.pulltorefresh.library
done
aapt package -f -m --auto-add-overlay --extra-packages $pk -J $t/generated-sources/r \
  -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F $t/resources.ap_
mkdir -p $t/test-classes/com/android/tools
for a in $t/testlibs/*.aar; do
  d=$t/testlibs/$(basename $a .aar); rm -rf $d; mkdir -p $d; unzip -qo $a -d $d
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $t/test-classes
done
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.garvitra.ui\n' \
  "$PWD/$t/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > $t/test-classes/com/android/tools/test_config.properties
