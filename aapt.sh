#!/usr/bin/env bash
# Run by Maven: unpacks the AARs, merges their classes into target/classes, and has Debian's aapt
# make target/resources.ap_ and the libraries' R classes (target/r).
set -e
T=target C=node_modules/@capacitor/android/capacitor/src/main
rm -rf $T/aar $T/r && mkdir -p $T/aar $T/r $T/classes
res=()
for aar in $T/aars/*.aar; do
  d=$T/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  # aapt v1 reads neither <id name=...> nor the API 31 attribute android:lStar.
  [ -f "$d/res/values/values.xml" ] && sed -i -e 's/<id name=/<item type="id" name=/g' \
    -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#' "$d/res/values/values.xml"
  [ -d "$d/res" ] && res+=(-S "$d/res")
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d $T/classes -x 'META-INF/*'
  done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -A $C/assets -A src/main/assets \
  -S src/main/res -S $C/res "${res[@]}" -J $T/r -F $T/resources.ap_ \
  --custom-package com.getcapacitor.android --extra-packages androidx.activity:androidx.appcompat:androidx.appcompat.resources:androidx.coordinatorlayout:androidx.core:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate:androidx.startup
