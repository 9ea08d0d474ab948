#!/usr/bin/env bash
# Android part of the Maven build (run by exec-maven-plugin in generate-sources):
# unpacks the AARs that maven-dependency-plugin copied, puts their classes.jar on a class-path folder,
# makes R with Debian's aapt from src/main/res and the AARs' res, and writes Robolectric's test config.
# Arguments: <project dir> <target dir>
set -euo pipefail
base=$1; target=$2
framework=/usr/share/android-framework-res/framework-res.apk

unpack() { # <folder of .aar files> <class-path folder>
    mkdir -p "$2"
    for aar in "$1"/*.aar; do
        name=$(basename "$aar" .aar)
        dir="$target/aar/unpacked/$name"
        if [ ! -d "$dir" ]; then
            mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
            # aapt v1 reads <id name="x"/> in values only as an item
            if [ -d "$dir/res" ]; then
                find "$dir/res" -path '*values*' -name '*.xml' \
                    -exec sed -i 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
            fi
        fi
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            if [ -f "$jar" ]; then (cd "$2" && unzip -q -o "$jar"); fi
        done
    done
}
unpack "$target/aar/main" "$target/aar-classes"
mkdir -p "$target/aar/test-only"
for aar in "$target/aar/test"/*.aar; do
    if [ ! -f "$target/aar/main/$(basename "$aar")" ]; then cp "$aar" "$target/aar/test-only/"; fi
done
unpack "$target/aar/test-only" "$target/aar-test-classes"

res_args=(-S "$base/src/main/res")
packages=()
for aar in "$target/aar/main"/*.aar; do
    dir="$target/aar/unpacked/$(basename "$aar" .aar)"
    if [ -d "$dir/res" ]; then res_args+=(-S "$dir/res"); fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
mkdir -p "$target/generated-sources/r"
assets=()
if [ -d "$base/src/main/assets" ]; then assets=(-A "$base/src/main/assets"); fi
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
    "${res_args[@]}" "${assets[@]}" --custom-package vn.lordarel.cashiers --extra-packages "$extra" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"

config="$target/robolectric-config/com/android/tools"
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=vn.lordarel.cashiers
PROPS
