#!/usr/bin/env bash
# Runs at process-classes: builds the watch APK and adds it to target/res.apk as the asset
# watch/volt-watch.apk that WatchInstaller sends to the watch. The watch manifest is packaged over
# the same resource set prepare.sh packages, so the ids match kr.daldezo.volt.watch.R; the APK is
# signed with a key the build makes.
# Arguments: the target folder, D8's class path, the compile class path, the JDK home, the
# runtime class path.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
target=$1
out=$target/watch
rm -rf "$out" && mkdir -p "$out/dex" "$out/assets/watch"

res_args=()
for aar in "$target"/aar/main/*.aar; do
    res=$target/aar/unpacked/$(basename "$aar" .aar)/res
    [ -d "$res" ] && [ -n "$(ls -A "$res")" ] && res_args+=(-S "$res")
done
aapt package -f --auto-add-overlay -M "$root/src/watch/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S "$root/src/main/res" -S "$root/src/watch/res" "${res_args[@]}" -F "$out/unsigned.apk"

# The watch's own classes (kr.daldezo.volt.watch with its R, and the shared wear protocol) are
# dexed against android-all and the JDK, together with its libraries: the AAR classes unpacked
# into target/classes and the runtime jars. The libraries are dexed once per clean build.
android_all=$(tr ':' '\n' <<< "$3" | grep android-all)
d8_path=$2 jdk=$4
d8() { java -cp "$d8_path" com.android.tools.r8.D8 --min-api 30 --lib "$android_all" --lib "$jdk" "$@"; }
libs=$target/watch-libs
if [ ! -f "$libs/classes.dex" ]; then
    rm -rf "$libs" && mkdir -p "$libs"
    (cd "$target/classes" && find . -name '*.class' ! -path './kr/*' ! -path './io/*' | zip -q "$libs/classes.jar" -@)
    d8 --output "$libs" "$libs/classes.jar" $(tr ':' '\n' <<< "$5" | grep '\.jar$')
fi
(cd "$target/classes" && find kr/daldezo/volt/watch kr/daldezo/volt/wear -name '*.class' | zip -q "$out/classes.jar" -@)
d8 --output "$out/dex" "$out/classes.jar" "$libs"/classes*.dex
(cd "$out/dex" && zip -q "$out/unsigned.apk" classes*.dex)

zipalign -f 4 "$out/unsigned.apk" "$out/aligned.apk"
[ -f "$target/watch-key.jks" ] || keytool -genkeypair -keystore "$target/watch-key.jks" -storepass volt-build \
    -alias volt -keyalg RSA -keysize 2048 -validity 10000 -dname CN=VOLT > /dev/null 2>&1
# No v4 signature: an .idsig beside the APK breaks Robolectric's parse.
apksigner sign --ks "$target/watch-key.jks" --ks-pass pass:volt-build --v4-signing-enabled false \
    --out "$out/assets/watch/volt-watch.apk" "$out/aligned.apk"
(cd "$out" && zip -q -0 "$target/res.apk" assets/watch/volt-watch.apk)
