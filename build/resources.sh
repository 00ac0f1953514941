#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aars, puts their classes on the class path
# (target/classes) and runs Debian's aapt once: R for the app and every AAR (target/gen) and the
# resource package Robolectric reads (target/resources.ap_).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf "$T/aar" "$T/gen" "$T"/test-aar-*
mkdir -p "$T/aar" "$T/gen" "$T/classes" "$T/test-classes/com/android/tools"
res_args=()
pkgs=()
for aar in "$T"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$T/aar/$name"
  unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qq -o "$dir/classes.jar" -d "$T/classes" -x 'META-INF/*' || [ $? -eq 11 ]
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  # The old support library's resources are AndroidX's under the same names: only its R is made.
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && [[ "$pkg" != android.support.* ]]; then
    res_args+=(-S "$dir/res")
  fi
  [ -n "$pkg" ] && pkgs+=("$pkg")
done
# AARs only the tests use (Robolectric's androidx.test parts) go to the test class path.
for aar in "$T"/test-aars/*.aar; do
  [ -f "$T/aars/$(basename "$aar")" ] && continue
  unzip -q -o -j "$aar" classes.jar -d "$T/test-aar-$(basename "$aar" .aar)"
  unzip -qq -o "$T/test-aar-$(basename "$aar" .aar)/classes.jar" -d "$T/test-classes" -x 'META-INF/*'
done
# Assets: the project's own, plus jQuery from the npm registry for the reader page (not committed).
rm -rf "$T/assets" && mkdir -p "$T/assets/Text" && cp -r src/main/assets/. "$T/assets/"
[ -f "$T/npm/node_modules/jquery/dist/jquery.min.js" ] || \
  npm install --prefix "$T/npm" --no-save --no-audit --no-fund --loglevel=error jquery@3.7.1 >/dev/null
cp "$T/npm/node_modules/jquery/dist/jquery.min.js" "$T/assets/Text/jquery.min.js"
asset_args=(-A "$T/assets")
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  "${asset_args[@]}" -I /usr/share/android-framework-res/framework-res.apk -J "$T/gen" \
  --extra-packages "$extra" -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.cyratix
PROPS
