#!/usr/bin/env bash
# The resource step of the Maven build (run by exec-maven-plugin in generate-sources):
# unpacks each AAR that maven-dependency-plugin copied to target/aars/<scope>, puts its classes on the
# compile (or test) classpath, links src/main/res with every AAR's res/ through Debian's aapt into
# target/resources.ap_, writes the library packages' R classes, and points Robolectric at the apk.
set -euo pipefail
cd "$(dirname "$0")"
target=$PWD/target
framework=/usr/share/android-framework-res/framework-res.apk
gen=$target/generated-sources/aapt

rm -rf "$target/aar" "$gen"
mkdir -p "$target/aar" "$target/classes" "$target/test-classes/com/android/tools" "$gen"
res_args=()
packages=()
for aar in "$target"/aars/*/*.aar; do
    scope=$(basename "$(dirname "$aar")")
    dir=$target/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    classes=$target/classes
    [ "$scope" = test ] && classes=$target/test-classes
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$classes"
    if [ -d "$dir/res" ]; then
        # aapt 10 rejects <id name="x"/> and the API 31 attribute android:lStar.
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i \
            -e 's|<id name="\([^"]*\)"\s*/>|<item name="\1" type="id"/>|g' \
            -e 's|<attr name="android:lStar"\s*/>|<attr name="android_lStar" format="float"/>|g' {} +
        res_args+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

aapt package -f -m --auto-add-overlay --non-constant-id \
    -M src/main/AndroidManifest.xml -I "$framework" -S src/main/res "${res_args[@]}" \
    -J "$gen" --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$target/resources.ap_"
# The app's own R.java is the hand-written one in src/main/java; res/values/public.xml keeps its ids.
rm -f "$gen/net/melnevex/gpspoints/R.java"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=net.melnevex.gpspoints
EOF
