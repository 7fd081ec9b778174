#!/usr/bin/env bash
# Before the Kotlin compile: copies the sources that belong in the build, makes R and the
# resource APK with Debian's aapt, and puts every AAR's classes on the class path.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf "$t/kotlin-sources" "$t/generated-sources/r"
mkdir -p "$t/kotlin-sources" "$t/generated-sources/r" "$t/classes"
cp -r src/main/java/. "$t/kotlin-sources/"
grep -v '^#' build/excluded-sources.txt | while read -r f; do [ -n "$f" ] && rm -f "$t/kotlin-sources/$f"; done

res=(-S src/main/res)
pkgs=()
for f in "$t"/aars/*.aar; do
  aar="${f%.aar}"
  [ -d "$aar" ] || unzip -qo "$f" -d "$aar"
  [ -d "$aar/res" ] && res+=(-S "$aar/res")
  pkg=$(grep -o 'package="[^"]*"' "$aar/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$pkg" ] && pkgs+=("$pkg")
  [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d "$t/classes"
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m -J "$t/generated-sources/r" -M src/main/AndroidManifest.xml "${res[@]}" \
  --auto-add-overlay --extra-packages "$extra" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$t/bird.apk"
javac -nowarn -d "$t/classes" $(find "$t/generated-sources/r" -name R.java)
