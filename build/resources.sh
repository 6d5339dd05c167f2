#!/usr/bin/env bash
# Maven's generate-sources step: unpacks the library AARs (classes into target/classes, resources
# beside them), builds the resource table and the R classes with Debian's aapt (aapt1), and tells
# Robolectric where the manifest and the resource apk are.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
framework=/usr/share/android-framework-res/framework-res.apk
gen=$target/generated-sources/r
rm -rf "$target/aar" "$gen"
mkdir -p "$target/aar" "$target/classes" "$gen" "$target/test-classes/com/android/tools"

resdirs=()
packages=()
IFS=: read -ra aars < "$target/aars.txt" || true
for aar in "${aars[@]}"; do
    name=$(basename "$aar" .aar)
    dir=$target/aar/$name
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes"
    for jar in "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes"
    done
    # The com.android.support AARs stand in for classes only; androidx.cardview's R is in src/main/java.
    case "$aar" in */com/android/support/*) continue ;; esac
    [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] || continue
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    # aapt1 knows neither <id name=".."/> nor a format on an android: attr in a declare-styleable.
    find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' \
        -e 's#<attr format="[^"]*" (name="android:)#<attr \1#g' {} +
    resdirs+=(-S "$dir/res")
    [ "$package" = androidx.cardview ] || packages+=("$package")
done

# Test-only AARs (androidx.test) give their classes to the tests alone.
IFS=: read -ra testaars < "$target/test-aars.txt" || true
for aar in "${testaars[@]}"; do
    case ":${aars[*]}:" in *"$aar"*) continue ;; esac
    unzip -q -o "$aar" classes.jar -d "$target/aar/test"
    unzip -q -o "$target/aar/test/classes.jar" -d "$target/test-classes"
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${resdirs[@]}" \
    -A src/main/assets -I "$framework" --extra-packages "$extra" -J "$gen" -F "$target/resources.ap_"
# The first commit holds com/welmevan/fap/Manifest.java already.
rm -f "$gen/com/welmevan/fap/Manifest.java"

root=$(pwd)
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$root/$target/resources.ap_
android_custom_package=com.welmevan.fap
PROPS
