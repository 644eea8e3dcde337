#!/usr/bin/env bash
# Makes R with Debian's aapt from the app's res and every AAR's res, and puts the AARs'
# classes into target/classes so that javac and Robolectric see them.
set -euo pipefail
cd "$(dirname "$0")"
out=target/aars
mkdir -p "$out" target/classes target/generated-sources/r
res=(-S src/main/res)
pkgs=()
IFS=: read -r -a aars < target/aars.txt || true
for aar in "${aars[@]}"; do
    dir="$out/$(basename "$aar" .aar)"
    if [ ! -d "$dir" ]; then
        unzip -qo "$aar" -d "$dir"
        # constraintlayout redeclares framework attributes with a format, which aapt refuses
        find "$dir" -path '*/res/values*' -name '*.xml' -exec \
            sed -i -E 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
    fi
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d target/classes
    for jar in "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d target/classes
    done
    [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res+=(-S "$dir/res")
    pkgs+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -J target/generated-sources/r -F target/resources.ap_
