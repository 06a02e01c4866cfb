#!/usr/bin/env bash
# Run by the build (pom.xml, generate-sources) with the target folder: brings what Maven can't.
# Debian's aapt, React Native 0.59.10's AAR from the npm registry, the classes of every AAR in
# target/classes, and R (com.nortavex and each library's package) from the resources.
set -eu
target=$1
framework=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || [ ! -f $framework ]; then
  apt-get update && apt-get install -y aapt android-framework-res
fi
rn=$target/rn/package/android/com/facebook/react/react-native/0.59.10/react-native-0.59.10.aar
if [ ! -f $rn ]; then
  mkdir -p $target/rn
  (cd $target/rn && npm pack --silent react-native@0.59.10 >/dev/null && tar xzf react-native-0.59.10.tgz package/android)
fi
mkdir -p $target/aar
for aar in $target/aars/*.aar; do
  unzip -qo $aar -d $target/aar/$(basename $aar .aar)
done
unzip -qo $rn classes.jar AndroidManifest.xml 'res/*' -d $target/aar/react-native
for jar in $target/aar/*/classes.jar; do
  unzip -qo $jar -d $target/classes
done
res=
for dir in $target/aar/*/res; do res="$res -S $dir"; done
packages=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $target/aar/*/AndroidManifest.xml | paste -sd:)
mkdir -p $target/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
  -I $framework -J $target/generated-sources/r --extra-packages $packages -F $target/resources.ap_
