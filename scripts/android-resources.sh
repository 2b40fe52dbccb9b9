#!/bin/sh
# Maven puts no AAR on a class path. This unpacks every AAR that copy-dependencies left in
# target/aars: its classes go into target/classes, and one aapt call makes R for the app and for
# each library with resources (target/r) and the resource apk that Robolectric reads.
set -e
cd "$(dirname "$0")/.."
unpacked=target/aar-unpacked
rm -rf "$unpacked"
mkdir -p "$unpacked" target/classes target/r
libraryRes=""
# The app rater module keeps its views in the app's resources, under its own R.
packages="org.ringtone.apprater"
for aar in target/aars/*.aar; do
    dir="$unpacked/$(basename "$aar" .aar)"
    unzip -q -o "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -q -o "$dir/classes.jar" -d target/classes
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        libraryRes="$libraryRes -S $dir/res"
        package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        packages="$packages:$package"
    fi
done
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res $libraryRes -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$packages" -J target/r -F target/resources.ap_
