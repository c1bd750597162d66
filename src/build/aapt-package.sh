#!/usr/bin/env bash
# Called by maven-antrun-plugin in generate-sources (see pom.xml).
# Compiles src/main/res plus every unpacked AAR's res/ with Debian's aapt (v1)
# into one resource APK, and writes R.java for every library package.
# usage: aapt-package.sh <basedir> <target dir> <android-all jar>
set -euo pipefail
base=$1; target=$2; android_all=$3
aars=$target/aars                      # filled by dependency:unpack-dependencies
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$aars"; mkdir -p "$aars"
for f in "$target"/aar-files/*.aar; do
  d="$aars/$(basename "$f" .aar)"; mkdir -p "$d"; (cd "$d" && unzip -q -o "$f")
done
out=$target/aapt; rm -rf "$out"; mkdir -p "$out/gen" "$out/libres"

res_args=(-S "$base/src/main/res")     # the app first: left-most -S wins
pkgs=()
for dir in "$aars"/*/; do
  name=$(basename "$dir")
  [ -f "$dir/AndroidManifest.xml" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && [ "$pkg" != app.privetor.android ] && pkgs+=("$pkg")
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # copy, dropping what API-29 aapt cannot link (see RECIPE.md)
    cp -r "$dir/res" "$out/libres/$name"
    res_args+=(-S "$out/libres/$name")
  fi
done
python3 "$base/src/build/strip-res.py" "$out/libres"

# framework-res.apk is API 29. Attributes the AARs take from newer frameworks
# (core 1.13 uses android:lStar, API 31) are declared in a tiny extra "android"
# package (aapt -x: package id 0x01) with the ids android-all's android.R.attr has.
aapt dump resources "$framework" | sed -n 's#.*android:attr/\([A-Za-z_]*\):.*#\1#p' | sort -u > "$out/fw-attrs.txt"
{ grep -rhoE 'name="android:[A-Za-z_]+"' "$out/libres" | sed 's/name="android://; s/"//'
  grep -oE 'android:[A-Za-z_]+=' "$base/src/main/AndroidManifest.xml" | sed 's/android://; s/=//'; } | sort -u > "$out/lib-attrs.txt"
mkdir -p "$out/fw-extra/res/values" "$out/rattr"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$out/fw-extra/AndroidManifest.xml"
(cd "$out/rattr" && unzip -q -o "$android_all" 'android/R$attr.class')
{
  echo '<resources>'
  for a in $(comm -13 "$out/fw-attrs.txt" "$out/lib-attrs.txt"); do
    id=$(javap -constants -cp "$out/rattr" 'android.R$attr' | sed -n "s/.* int $a = \([0-9]*\);/\1/p")
    [ -n "$id" ] || continue
    printf '  <attr name="%s"/>\n  <public type="attr" name="%s" id="0x%08x"/>\n' "$a" "$a" "$id"
  done
  echo '</resources>'
} > "$out/fw-extra/res/values/attrs.xml"
echo "extra framework attrs: $(grep -c '<public' "$out/fw-extra/res/values/attrs.xml" || true)"
aapt package -f -x -M "$out/fw-extra/AndroidManifest.xml" -S "$out/fw-extra/res" -F "$out/android-extra.apk"
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
echo "aapt: ${#res_args[@]} res args, extra packages: $extra"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" \
  -I "$framework" -I "$out/android-extra.apk" \
  "${res_args[@]}" \
  --extra-packages "$extra" \
  -J "$out/gen" \
  -F "$out/resources.ap_" 2> >(grep -v 'entry count inconsistent\|is beyond type entryCount' >&2)
# the app keeps its committed R.java; park aapt's copy for the id check test
mkdir -p "$out/app-r"; mv "$out/gen/app/privetor/android/R.java" "$out/app-r/R.java"
