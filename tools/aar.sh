#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aar/<main|test> and puts their classes on the class
# path (target/classes or target/test-classes). For main it also runs aapt over the app's and the
# AARs' resources: R.java for the app and each library package, and the resource APK Robolectric loads.
set -euo pipefail
mode=$1
t=target
mkdir -p "$t/classes" "$t/test-classes"
res=()
pkgs=()
for aar in "$t/aar/$mode"/*.aar; do
    name=$(basename "$aar" .aar)
    if [ "$mode" = test ] && [ -f "$t/aar/main/$name.aar" ]; then continue; fi
    dir="$t/aar/exploded/$name"
    rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    out=$t/classes
    [ "$mode" = test ] && out=$t/test-classes
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        # 11: an empty jar (nothing but META-INF)
        [ ! -f "$jar" ] || unzip -q -o "$jar" -d "$out" -x 'META-INF/*' || [ $? -eq 11 ]
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res+=(-S "$dir/res"); fi
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
[ "$mode" = main ] || exit 0
mkdir -p "$t/generated-sources/r"
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${res[@]}" \
    -J "$t/generated-sources/r" \
    --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)" \
    -F "$t/resources.ap_"
