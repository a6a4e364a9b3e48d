#!/usr/bin/env bash
# Runs at generate-sources: unpacks the AARs Maven cannot put on a class path, packages the
# resources with Debian's aapt (R classes and target/res.apk, which Robolectric reads), writes
# Robolectric's test config and builds the native library.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
target=${1:-$root/target}
framework=/usr/share/android-framework-res/framework-res.apk
aars=$target/aar
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/aapt" "$target/native"

# Library classes and resources. Test-only AARs (androidx.test:monitor) go to the test classes.
res_args=()
packages=()
for aar in "$aars"/main/*.aar "$aars"/test/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    out=$aars/unpacked/$name
    if [ ! -d "$out" ]; then
        mkdir -p "$out"
        unzip -qo "$aar" -d "$out"
    fi
    if [ "$(dirname "$aar")" = "$aars/test" ]; then
        [ -e "$aars/main/$name.aar" ] && continue
        classes=$target/test-classes
    else
        classes=$target/classes
    fi
    [ -f "$out/classes.jar" ] && unzip -qo "$out/classes.jar" -d "$classes"
    [ "$classes" = "$target/test-classes" ] && continue
    if [ -d "$out/res" ] && [ -n "$(ls -A "$out/res")" ]; then
        # aapt v1 reads neither <id name=.../> nor android:lStar, both written for aapt2.
        find "$out/res" -name '*.xml' -path '*/values*' -exec sed -i \
            -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
            -e 's|<attr name="android:lStar"\s*/>|<attr name="android_lStar" format="float"/>|g' \
            -e 's|<item name="android:lStar">|<item name="android_lStar">|g' {} +
        res_args+=(-S "$out/res")
    fi
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/AndroidManifest.xml" | head -n 1)
    [ -n "$package" ] && packages+=("$package")
done

mkdir -p "$root/src/main/assets"
# Attributes newer than the API 29 framework that aapt v1 links against are left out of its copy.
sed -E -e 's/ android:(usesPermissionFlags|dataExtractionRules)="[^"]*"//' \
    -e 's/ android:foregroundServiceType="shortService"//' \
    "$root/src/main/AndroidManifest.xml" > "$target/AndroidManifest.xml"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$target/AndroidManifest.xml" -I "$framework" \
    -S "$root/src/main/res" -S "$root/src/watch/res" "${res_args[@]}" \
    -A "$root/src/main/assets" \
    -J "$target/generated-sources/aapt" \
    --custom-package kr.daldezo.volt.watch --extra-packages "$extra" \
    -F "$target/res.apk"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/res.apk
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=kr.daldezo.volt
PROPS

if [ -f "$root/src/main/cpp/fleet_core.c" ]; then
    java_home=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
    gcc -shared -fPIC -O2 -Wall -I"$java_home/include" -I"$java_home/include/linux" \
        "$root/src/main/cpp/fleet_core.c" -o "$target/native/libfleet_core.so" -lcurl -lcjson
fi
