#!/usr/bin/env bash
# Run by Maven (generate-sources), after copy-dependencies has put every AAR in target/aars.
# Unpacks each AAR's classes into target/classes, links the app's and the AARs' resources with
# Debian's aapt into R.java (app and library packages) and target/resources.ap_, and writes the
# test_config.properties through which Robolectric finds the manifest and the resources.
set -euo pipefail
top=$(cd "$(dirname "$0")/.." && pwd)
out=$top/target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$out/aar" "$out/generated-sources/r"
mkdir -p "$out/aar" "$out/classes" "$out/generated-sources/r" "$out/test-classes/com/android/tools"

res_args=(-S "$top/src/main/res")
packages=()
for aar in "$out"/aars/*.aar; do
    dir=$out/aar/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$out/classes"; fi
    done
    if [ -d "$dir/res" ]; then
        # aapt v1 takes ids in values files only in the <item type="id"> form
        { grep -rl '<id name=' "$dir/res" || true; } | xargs -r sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g'
        res_args+=(-S "$dir/res")
        packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
assets=()
[ -d "$top/src/main/assets" ] && assets=(-A "$top/src/main/assets")
aapt package -f -m --auto-add-overlay -M "$top/src/main/AndroidManifest.xml" "${res_args[@]}" "${assets[@]}" \
    --extra-packages "$extra" -I "$framework" -J "$out/generated-sources/r" -F "$out/resources.ap_"

cat > "$out/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=$(grep -o 'package="[^"]*"' "$top/src/main/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
EOF

# The icon pack the tests install (src/test/iconpack: its own package, appfilter and drawable)
aapt package -f -M "$top/src/test/iconpack/AndroidManifest.xml" -S "$top/src/test/iconpack/res" -I "$framework" \
    -F "$out/test-classes/iconpack.apk"
