#!/usr/bin/env bash
# Called by the pom after it copied the AARs to target/aar: puts each AAR's classes on the
# classpath (Robolectric's own on the test one), runs Debian's aapt for R and the resource
# apk, and tells Robolectric where they are.
set -euo pipefail
t=$PWD/target
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/aapt"
for aar in "$t"/aar/*.aar; do
    dir=$t/aar/$(basename "$aar" .aar)
    rm -rf "$dir" && unzip -qq "$aar" 'classes.jar' 'res/*' -d "$dir" 2>/dev/null || true
    case $aar in */monitor-*|*/espresso-*) classes=$t/test-classes ;; *) classes=$t/classes ;; esac
    [ ! -f "$dir/classes.jar" ] || unzip -qqo "$dir/classes.jar" -d "$classes"
done
# framework-res.apk is API 29: it has no android:lStar (API 31).
sed -i '/android:lStar/d' "$t/aar/core-1.7.0/res/values/values.xml"
libs=(core-1.7.0 customview-poolingcontainer-1.0.0 recyclerview-1.3.2 viewpager2-1.1.0 drawee-2.6.0)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res \
    $(printf -- "-S $t/aar/%s/res " "${libs[@]}") -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/aapt" \
    --custom-package com.solrifen.theme \
    --extra-packages androidx.core:androidx.customview.poolingcontainer:androidx.recyclerview:androidx.viewpager2:com.facebook.drawee \
    -F "$t/resources.ap_"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/src/main/AndroidManifest.xml" \
    "$t/resources.ap_" > "$t/test-classes/com/android/tools/test_config.properties"
