#!/usr/bin/env bash
# Turns the resolved aars into classes and resources: unpacks their classes.jar into the build's
# classes, runs Debian's aapt over src/main/res, stubs/res and the aars' res into R and the resource
# apk that Robolectric reads, and writes Robolectric's test_config.properties.
set -euo pipefail
BASE="$(cd "$(dirname "$0")" && pwd)"
OUT="$1"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

if ! command -v aapt >/dev/null || [ ! -f "$FRAMEWORK" ]; then
    SUDO=""; [ "$(id -u)" != 0 ] && SUDO=sudo
    $SUDO apt-get update -qq || true
    DEBIAN_FRONTEND=noninteractive $SUDO apt-get install -y -qq aapt android-framework-res
fi

# Nothing to redo when no resource, manifest or aar changed since the last run.
if [ -f "$OUT/resources.ap_" ] && [ -f "$OUT/test-classes/com/android/tools/test_config.properties" ] && \
   [ -z "$(find "$BASE/src/main/res" "$BASE/stubs/res" "$BASE/src/main/AndroidManifest.xml" "$OUT/aars" -newer "$OUT/resources.ap_" | head -1)" ]; then
    exit 0
fi

UNPACKED="$OUT/aar-unpacked"; CLASSES="$OUT/classes"; GEN="$OUT/generated-r"; ASSETS="$OUT/assets"
rm -rf "$UNPACKED" "$GEN" "$ASSETS"
mkdir -p "$UNPACKED" "$CLASSES" "$GEN" "$ASSETS" "$OUT/r-classes"
RES_ARGS=(-S "$BASE/src/main/res" -S "$BASE/stubs/res")
PACKAGES=(com.kizitonwose.calendarview)
for aar in "$OUT"/aars/*.aar; do
    dir="$UNPACKED/$(basename "$aar" .aar)"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$CLASSES"; fi
    done
    if [ -d "$dir/assets" ]; then cp -r "$dir/assets/." "$ASSETS/"; fi
    if [ -d "$dir/res" ]; then
        # aapt v1 does not know the <id name="x"/> shorthand
        grep -rl '<id name=' "$dir/res" --include='*.xml' | xargs -r sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' || true
        RES_ARGS+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        PACKAGES+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done

aapt package -f -m --auto-add-overlay -M "$BASE/src/main/AndroidManifest.xml" -I "$FRAMEWORK" \
    "${RES_ARGS[@]}" -A "$ASSETS" --extra-packages "$(IFS=:; echo "${PACKAGES[*]}")" \
    -J "$GEN" -F "$OUT/resources.ap_"

javac -nowarn -d "$CLASSES" $(find "$GEN" -name '*.java')

CONFIG="$OUT/test-classes/com/android/tools"
mkdir -p "$CONFIG"
cat > "$CONFIG/test_config.properties" <<PROPS
android_resource_apk=$OUT/resources.ap_
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_custom_package=com.telrinor
PROPS
