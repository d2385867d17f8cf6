#!/usr/bin/env bash
# Puts each AAR's classes in target/classes, then links the app's, Capacitor's and the AARs' resources
# with aapt into target/app.apk and the libraries' R classes (target/r); no app.gavs.twa.R is written.
set -e
cd "$(dirname "$0")"
cap=node_modules/@capacitor/android/capacitor/src/main
res=(-S src/main/res -S $cap/res)
packages=
rm -rf target/aars target/r
mkdir -p target/classes target/r target/aars
for aar in target/aar/*.aar; do
    dir=target/aars/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    unzip -qo "$dir/classes.jar" -d target/classes
    if [ -d "$dir/res" ]; then
        res+=(-S "$dir/res")
        packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
    fi
done
sed -i 's/<id name=\("[^"]*"\) *\/>/<item type="id" name=\1\/>/' target/aars/*/res/values/values.xml
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A src/main/assets -A $cap/assets \
    -F target/app.apk -J target/r --custom-package com.getcapacitor.android --extra-packages "${packages#:}"
