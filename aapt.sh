#!/usr/bin/env bash
# Run by Maven: unpacks the AARs, merges their classes into target/classes, and has Debian's aapt
# make target/resources.ap_ and the libraries' R classes (target/r).
set -e
out=target capacitor=node_modules/@capacitor/android/capacitor/src/main
rm -rf $out/aar $out/r && mkdir -p $out/aar $out/r $out/classes
res=()
for aar in $out/aars/*.aar; do
  d=$out/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  # aapt v1 reads neither <id name=...> nor the API 31 attribute android:lStar.
  [ -f "$d/res/values/values.xml" ] && sed -i -e 's/<id name=/<item type="id" name=/g' \
    -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#' "$d/res/values/values.xml"
  [ -d "$d/res" ] && res+=(-S "$d/res")
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d $out/classes -x 'META-INF/*'
  done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -A $capacitor/assets -A src/main/assets \
  -S src/main/res -S $capacitor/res "${res[@]}" -J $out/r -F $out/resources.ap_ \
  --custom-package com.getcapacitor.android --extra-packages androidx.activity:androidx.appcompat:androidx.appcompat.resources:androidx.coordinatorlayout:androidx.core:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate:androidx.startup
