#!/usr/bin/env bash
# Makes me.galnolix.vidvocrsdk.R (target/generated-sources/r) and the resource package that
# Robolectric loads (target/resources.ap_) from src/main/res with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")/.."
gen=target/generated-sources/r
rm -rf "$gen"; mkdir -p "$gen"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res -J "$gen" -F target/resources.ap_
