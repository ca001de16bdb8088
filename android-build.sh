#!/usr/bin/env bash
# Puts the support library AARs' classes on the class path, then lets aapt make the R classes
# and the resource APK that Robolectric reads. Run by Maven in generate-sources: $1 is target/.
set -euo pipefail
target=$1
cd "$(dirname "$0")"
res=(-S src/main/res)
packages=com.fennolor.androidplatform
for scope in main test; do
    classes=$target/classes
    [ "$scope" = test ] && classes=$target/test-classes
    mkdir -p "$classes"
    [ -d "$target/aar/$scope" ] || continue
    while IFS= read -r aar; do
        rel=${aar#"$target/aar/$scope/"}
        dir=$target/aar-unpacked/$scope/${rel//\//_}
        rm -rf "$dir" && mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
        done
        if [ "$scope" = main ]; then
            [ -d "$dir/res" ] && res+=(-S "$dir/res")
            packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        fi
    done < <(find "$target/aar/$scope" -name '*.aar' | sort)
done
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
    --extra-packages "$packages" -J "$target/generated-sources/r" -F "$target/resources.ap_"
