#!/usr/bin/env bash
# Run by Maven in generate-sources (see pom.xml): unpacks every AAR that copy-dependencies put in
# target/aar, puts its classes into target/classes, links the app's and the AARs' resources with
# Debian's aapt into R (target/generated-sources/r) and target/resources.ap_, and tells Robolectric
# where that resource file is.
set -euo pipefail
cd "$(dirname "$0")"
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
rm -rf "$T/aar-unpacked"
mkdir -p "$T/aar-unpacked"

res_args=()
packages=()
for aar in "$T"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$T/aar-unpacked/$name"
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -q -o "$dir/classes.jar" -d "$T/classes" -x 'META-INF/*'
    fi
    for jar in "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$T/classes" -x 'META-INF/*'
    done
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # Debian's aapt is older than the AARs: it wants <item type="id"> and formatted="false"
        # on strings with several %s.
        find "$dir/res" -name '*.xml' -path '*/values*' -print0 | xargs -0 -r sed -i -E \
            -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
            -e '/<string [^>]*formatted=/!{/<string [^>]*>[^<]*%s[^<]*%s/s#<string #<string formatted="false" #}'
        res_args+=(-S "$dir/res")
        [ -n "$package" ] && packages+=("$package")
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -I "$FRAMEWORK" \
    -S src/main/res "${res_args[@]}" \
    "${assets[@]}" \
    -J "$T/generated-sources/r" \
    ${extra:+--extra-packages "$extra"} \
    -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$(pwd)/$T/resources.ap_
android_custom_package=de.ixbenia
EOF
