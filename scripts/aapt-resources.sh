#!/usr/bin/env bash
# Resource step of the Maven build (exec-maven-plugin, generate-sources), with Debian's aapt (v1):
# unpacks the AARs that maven-dependency-plugin copied (classes into target/classes or
# target/test-classes, res into the resource table), compiles the app's, Capacitor's and every AAR's
# res plus the assets into target/resources.apk, generates the libraries' R classes, pins the
# hand-kept R classes' ids through a generated public.xml and checks them, and writes Robolectric's
# test_config.properties. It also puts the live-update plugin's ArtifactType, which
# GetLatestBundleResponse reads, from its npm package among the generated sources.
set -euo pipefail
cd "$(dirname "$0")/.."
top=$(pwd)
T=$top/target
FW=/usr/share/android-framework-res/framework-res.apk
CAP=$top/node_modules/@capacitor/android/capacitor/src/main
LIVE_UPDATE=io/capawesome/capacitorjs/plugins/liveupdate
X=$T/aar-x
GEN=$T/generated-sources/aapt
PUB=$T/aapt-public
ASSETS=$T/aapt-assets
KEPT=(src/main/java/org/evnevio/kavua/R.java src/main/java/org/evnevio/appshell/R.java
      src/main/java/org/evnevio/protectedtext/R.java src/main/java/androidx/coordinatorlayout/R.java)

rm -rf "$X" "$GEN" "$PUB" "$ASSETS"
mkdir -p "$X" "$GEN" "$PUB/values" "$ASSETS" "$T/classes" "$T/test-classes/com/android/tools"
mkdir -p "$GEN/$LIVE_UPDATE/enums"
cp "$top/node_modules/@capawesome/capacitor-live-update/android/src/main/java/$LIVE_UPDATE/enums/ArtifactType.java" \
    "$GEN/$LIVE_UPDATE/enums/"

for aar in "$T"/aars/test/*.aar; do
    d=$X/test-$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$d"
    unzip -q -o "$d/classes.jar" -d "$T/test-classes"
done

res_dirs=()
packages=(com.getcapacitor.android)
for aar in "$T"/aars/main/*.aar; do
    d=$X/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$T/classes"; fi
    done
    if [ -d "$d/res" ]; then
        # aapt v1 rejects <id name="x"/> in library values, and API 29's framework has no android:lStar.
        find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
            -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g' {} +
        res_dirs+=(-S "$d/res")
    fi
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
    if [ -s "$d/R.txt" ] && [ "$package" != androidx.coordinatorlayout ]; then packages+=("$package"); fi
done

# Pin every id of the hand-kept R classes (attrs cannot be pinned by aapt v1; styleables are not resources).
{
    echo '<?xml version="1.0" encoding="utf-8"?>'
    echo '<resources>'
    awk '/static final class [a-z]+ /{ type = $5 }
         /public static int [A-Za-z0-9_]+ = [0-9]+;/ {
             if (type == "attr" || type == "styleable") next
             name = $4; id = $6; sub(/;/, "", id)
             if (type == "style") gsub(/_/, ".", name)
             printf "    <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", type, name, id
         }' "${KEPT[@]}"
    echo '</resources>'
} > "$PUB/values/public.xml"

cp -r "$CAP/assets/." "$ASSETS/"
cp -r src/main/assets/. "$ASSETS/"

aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -I "$FW" \
    -S "$PUB" -S src/main/res -S "$CAP/res" "${res_dirs[@]}" \
    -A "$ASSETS" -J "$GEN" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -F "$T/resources.apk"

# The hand-kept R classes stay the only R of their packages.
rm -f "$GEN/org/evnevio/kavua/R.java" "$GEN/androidx/coordinatorlayout/R.java"

aapt dump resources "$T/resources.apk" > "$T/resources.txt"
sed -n 's#.*type="\([^"]*\)" name="\([^"]*\)" id="\([^"]*\)".*#\3 \1/\2#p' "$PUB/values/public.xml" |
while read -r id res; do
    if ! grep -q "resource $id [a-z.]*:$res:" "$T/resources.txt"; then
        echo "aapt-resources: $res is not at the kept id $id" >&2
        exit 1
    fi
done

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.apk
android_custom_package=org.evnevio.kavua
PROPS
