#!/bin/bash
# Unpacks the AARs that Maven copied to target/aars, puts their classes into target/classes, and
# links the app's resources and assets with the libraries' through Debian's aapt (API 29) into
# target/resources.ap_, writing the R classes that the app and the libraries read to
# target/generated-sources/r.
set -euo pipefail
cd "$(dirname "$0")/.."
rm -rf target/aar target/generated-sources/r
mkdir -p target/aar target/classes target/generated-sources/r
res=()
packages=()
for aar in target/aars/*.aar; do
    dir="target/aar/$(basename "$aar" .aar)"
    unzip -q -o "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -q -o "$dir/classes.jar" -d target/classes -x 'META-INF/*'
    fi
    if [ -d "$dir/res" ]; then
        # This aapt takes an id only in the form <item type="id" name="…"/>.
        find "$dir/res" -path '*/values*' -name '*.xml' \
            -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
        res+=(-S "$dir/res")
    fi
    packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
extra=$(IFS=:; echo "${packages[*]}")
# The checked-in com.pellabex.android.R keeps its ids through res/values/public.xml; aapt's copy of
# the app's R goes to another package so that the two don't clash.
aapt package -f -m --auto-add-overlay --max-res-version 29 \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J target/generated-sources/r --custom-package androidx.core --extra-packages "$extra" \
    -F target/resources.ap_
