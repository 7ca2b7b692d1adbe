#!/usr/bin/env bash
# Run by the pom before compiling: unpacks the AARs into target/classes, takes cordova.js from
# the npm package cordova-android, and makes R and Robolectric's resource APK with Debian's aapt.
set -euo pipefail
t=target
rm -rf $t/aar $t/assets
mkdir -p $t/aar $t/assets $t/classes $t/generated-sources/r $t/test-classes/com/android/tools
res=()
for aar in $t/aars/*.aar; do
  d=$t/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d $t/classes; fi
  if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
done
cp -r src/main/assets/. $t/assets/
[ -f $t/cordova-android-10.1.1.tgz ] || npm pack -q cordova-android@10.1.1 --pack-destination $t >/dev/null
tar -xzOf $t/cordova-android-10.1.1.tgz package/templates/project/assets/www/cordova.js >$t/assets/www/cordova.js
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A $t/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r \
  --extra-packages androidx.appcompat:androidx.appcompat.resources:androidx.core -F $t/resources.apk
cat >$t/test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.apk
android_custom_package=com.fennonia.CocoNoteLite
END
