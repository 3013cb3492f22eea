#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aars: their classes (classes.jar
# and libs/*.jar) into target/classes, their res folders into target/aar-res/<name> with the
# package of each AAR's manifest in target/aar-res/packages (for build/aapt.sh).
set -euo pipefail
cd "$(dirname "$0")/.."
out=target/classes res=target/aar-res
mkdir -p "$out" "$res"
: > "$res/packages"
for aar in target/aars/*.aar; do
  name=$(basename "$aar" .aar)
  tmp=target/aar-tmp/$name
  rm -rf "$tmp"; mkdir -p "$tmp"
  unzip -q -o "$aar" -d "$tmp"
  for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$out"; fi
  done
  if [ -d "$tmp/res" ] && [ -n "$(ls -A "$tmp/res")" ]; then
    rm -rf "${res:?}/$name"; cp -r "$tmp/res" "$res/$name"
    # aapt1 reads ids declared as <item type="id">, not as <id>, and refuses a format on a
    # reference to a platform attribute
    find "$res/$name" -path '*/values*/*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
      -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
    sed -n 's/.*package="\([^"]*\)".*/\1/p' "$tmp/AndroidManifest.xml" | head -n1 >> "$res/packages"
  fi
done
