#!/bin/sh
# The Android part of the Maven build (run by maven-antrun-plugin in generate-sources):
# puts the classes of the AARs on the class paths, patches their resources for Debian's aapt v1,
# makes the resource APK and the R classes with aapt, and writes Robolectric's test_config.
# Usage: android-resources.sh BUILD_DIR FRAMEWORK_RES_APK
set -e
out=$1
framework=$2
base=$(cd "$(dirname "$0")/.." && pwd)
aar=$out/aar
mkdir -p "$out/classes" "$out/test-classes" "$out/generated-sources/r"

# AAR -> classes.jar (unzipped onto the class path) and res/ (patched for aapt v1), once.
if [ ! -f "$aar/.unpacked" ]; then
    for scope in main test; do
        [ "$scope" = main ] && classes=$out/classes || classes=$out/test-classes
        for f in "$aar/$scope"/*.aar; do
            [ -f "$f" ] || continue
            name=$(basename "$f" .aar)
            lib=$aar/lib/$name
            rm -rf "$lib" && mkdir -p "$lib"
            unzip -q -o "$f" -d "$lib" 'classes.jar' 'res/*' 'R.txt' 'AndroidManifest.xml' 2>/dev/null || true
            [ -f "$lib/classes.jar" ] && unzip -q -o "$lib/classes.jar" -d "$classes"
            [ "$scope" = test ] && rm -rf "$lib/res" && continue
            if [ -d "$lib/res" ]; then
                find "$lib/res" -path '*/values*' -name '*.xml' -exec sed -i \
                    -e 's|<id name="\([^"]*\)"[[:space:]]*/>|<item type="id" name="\1"/>|g' \
                    -e '/android:lStar/d' {} +
            fi
        done
    done
    touch "$aar/.unpacked"
fi

# aapt: the app's resources over the libraries', one R class per package that has resources.
manifest=$base/src/main/AndroidManifest.xml
apk=$out/resources.ap_
if [ ! -f "$apk" ] || [ -n "$(find "$base/src/main/res" "$manifest" "$0" -newer "$apk" | head -n 1)" ]; then
    set -- -S "$base/src/main/res"
    packages=""
    for lib in "$aar"/lib/*; do
        [ -d "$lib/res" ] && set -- "$@" -S "$lib/res"
        if [ -s "$lib/R.txt" ]; then
            p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$lib/AndroidManifest.xml" | head -n 1)
            packages="$packages${packages:+:}$p"
        fi
    done
    rm -rf "$out/generated-sources/r" && mkdir -p "$out/generated-sources/r"
    aapt package -f -m --auto-add-overlay -M "$manifest" "$@" -I "$framework" \
        -J "$out/generated-sources/r" -F "$apk" --extra-packages "$packages"
fi

# Robolectric finds the app through this file on the test class path.
mkdir -p "$out/test-classes/com/android/tools"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$manifest
android_resource_apk=$apk
android_custom_package=ru.sellara.app
PROPS
