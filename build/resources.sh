#!/usr/bin/env bash
# Resource step of the Maven build (generate-sources), run from the project root:
# unpacks the AARs that maven-dependency-plugin copied to target/aar, puts their classes
# where the compiler and surefire see them (target/classes), links src/main/res with the
# AARs' res through Debian's aapt into target/resources.ap_, writes the libraries' R
# classes to target/generated-sources/r and tells Robolectric where the resources are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar-unpacked" "$T/generated-sources/r"
mkdir -p "$T/aar-unpacked" "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"

res_dirs=()
packages=()
for aar in "$T"/aar/*.aar; do
    dir="$T/aar-unpacked/$(basename "$aar" .aar)"
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$T/classes" -x 'META-INF/*' 2>/dev/null || true
    for jar in "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$T/classes" -x 'META-INF/*' 2>/dev/null || true
    done
    if [ -d "$dir/res" ]; then
        # aapt (v1) rejects <id name="…"/> in values: write it as <item type="id" …/>
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res_dirs+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done

# aapt (v1) wants attr at type id 0x01, which R.java gives to anim: link with anim at 0x02,
# then swap the two type ids in what aapt wrote
rm -rf "$T/res" && cp -r src/main/res "$T/res"
sed -i 's/\(type="anim" .* id="0x7f\)01/\102/' "$T/res/values/public.xml"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S "$T/res" "${res_dirs[@]}" -A src/main/assets \
    -I "$FRAMEWORK" -J "$T/generated-sources/r" -F "$T/resources.ap_" \
    --extra-packages "$extra"
python3 build/swap_types.py "$T/resources.ap_" attr anim "$T/generated-sources/r"
# src/main/java/sollenia/sollenia/sp/R.java stays the app's R
rm -f "$T/generated-sources/r/sollenia/sollenia/sp/R.java"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=sollenia.sollenia.sp
EOF
