#!/bin/bash
# Called by pom.xml in generate-sources: unpacks the AARs that Maven copied to target/aar onto the
# class paths, builds R and the resource apk with Debian's aapt, and tells Robolectric where they are.
set -e
cd target
res=() pkgs=
for aar in aar/*.aar; do
  d=${aar%.aar}; rm -rf "$d"; unzip -qo "$aar" -d "$d"
  case $aar in *androidx.test*) out=test-classes;; *) out=classes;; esac
  mkdir -p $out; [ ! -f $d/classes.jar ] || unzip -qo $d/classes.jar -d $out
  [ ! -d $d/res ] || res+=(-S $d/res)
  [ ! -s $d/R.txt ] || pkgs+=:$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2)
done
mkdir -p generated-sources/r assets test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages ${pkgs#:} -J generated-sources/r -F resources.ap_
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_merged_assets=%s\nandroid_custom_package=in.ralsalia.audioeffects\n' \
  "$PWD/resources.ap_" "$(dirname $PWD)/src/main/AndroidManifest.xml" "$PWD/assets" > test-classes/com/android/tools/test_config.properties
