#!/usr/bin/env bash
# Run by Maven (antrun, generate-sources) from the project root, after copy-dependencies has put the
# AARs into target/aars/main and target/aars/test. It unpacks each AAR, puts its classes on the class
# path (target/classes, or target/test-classes for test AARs), and runs Debian's aapt over the app's
# and the libraries' resources: R for every library package, and the resource APK Robolectric loads.
# The app's own R stays src/main/java/com/prirovex/bms/R.java; res/values/public.xml pins its ids.
set -euo pipefail
t=target
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
res=()
packages=()
for scope in main test; do
  dest="$t/classes"
  [ "$scope" = test ] && dest="$t/test-classes"
  for aar in "$t/aars/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    # The test copy holds every AAR: only those that the main copy lacks are test AARs.
    [ "$scope" = test ] && [ -e "$t/aars/main/$(basename "$aar")" ] && continue
    dir="$t/aar/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$dest"
    done
    [ "$scope" = main ] || continue
    if [ -d "$dir/res" ]; then
      # Two forms aapt 10 refuses: the <id name=…/> shorthand, and android:lStar (API 31).
      { grep -rlE '<id name=|android:lStar' "$dir/res" || true; } | xargs -r sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr name="android:lStar"\s*/>#<attr name="lStar" format="float"/>#g' \
        -e 's#android:lStar#lStar#g'
      res+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
  done
done
extra=$(IFS=:; echo "${packages[*]}")
# --custom-package names one of the library packages, so aapt writes no second R for the app.
aapt package -f -m --auto-add-overlay --non-constant-id --no-version-vectors \
  -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${res[@]}" -J "$t/generated-sources/r" -F "$t/bms.ap_" \
  --custom-package "${packages[0]}" --extra-packages "$extra"
root=$(pwd)
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$root/$t/bms.ap_
android_custom_package=com.prirovex.bms
PROPS
