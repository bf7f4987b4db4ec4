#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars and target/test-aars, puts their classes on the
# main and test class paths, and makes R (final ids) for the app and each library with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")/.."
top=$(pwd)
out=$top/target
rm -rf "$out/aar-unpacked" "$out/generated-sources/r"
mkdir -p "$out/aar-unpacked" "$out/classes" "$out/test-classes" "$out/generated-sources/r"

res=(-S "$top/src/main/res")
packages=()
unpack() { # $1: aar, $2: folder that gets its classes
    local dir=$out/aar-unpacked/$(basename "$1" .aar)
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$1")
    if [ -f "$dir/classes.jar" ]; then
        (cd "$2" && jar xf "$dir/classes.jar" && rm -rf META-INF)
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
}
for aar in "$out"/aars/*.aar; do unpack "$aar" "$out/classes"; done
for aar in "$out"/test-aars/*.aar; do [ -e "$aar" ] && unpack "$aar" "$out/test-classes"; done

aapt package -f -m --auto-add-overlay \
    -M "$top/src/main/AndroidManifest.xml" "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$out/generated-sources/r" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -F "$out/resources.ap_"
