#!/usr/bin/env bash
# Unpacks each AAR that Maven copied to target/aar-files: its classes into target/classes (the test-only
# androidx.test monitor into target/test-classes), its res/ for aapt. Then runs Debian's aapt over the
# app's res/ and the libraries' res/: writes R.java for the app, for com.renvavik.android and for every
# library package, and the resource APK Robolectric loads.
set -euo pipefail
target=$1
for aar in "$target"/aar-files/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$target/aar/$name
  [ "$dir" -nt "$aar" ] && continue
  rm -rf "$dir" && mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  classes=$target/classes
  [ "$name" = androidx.test.monitor ] && classes=$target/test-classes
  mkdir -p "$classes"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -x 'META-INF/*' -d "$classes"
  done
done
gen=$target/generated-sources/r
libres=$target/aar-res
rm -rf "$gen" "$libres"
mkdir -p "$gen" "$libres"
args=(-S src/main/res)
packages=com.renvavik.android
for dir in "$target"/aar/*/; do
  name=$(basename "$dir")
  [ "$name" = androidx.test.monitor ] && continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && packages=$packages:$pkg
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    cp -r "$dir/res" "$libres/$name"
    # aapt 1 does not know <id name="x"/>: write it as <item type="id" name="x"/>.
    find "$libres/$name" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    args+=(-S "$libres/$name")
  fi
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --non-constant-id -J "$gen" -M src/main/AndroidManifest.xml \
  "${args[@]}" "${assets[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$packages" -F "$target/app.ap_"
