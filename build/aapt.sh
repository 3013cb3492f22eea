#!/usr/bin/env bash
# Makes me.galnolix.vidvocrsdk.R (target/generated-sources/r) and the resource package that
# Robolectric loads (target/resources.ap_, with src/main/assets) from src/main/res and the AARs'
# res folders (unpacked by aars.sh) with Debian's aapt, with an R class for each AAR's package.
set -euo pipefail
cd "$(dirname "$0")/.."
gen=target/generated-sources/r
rm -rf "$gen"; mkdir -p "$gen"
libs=()
for res in target/aar-res/*/; do libs+=(-S "$res"); done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${libs[@]}" -A src/main/assets -J "$gen" -F target/resources.ap_ \
  --extra-packages "$(sort -u target/aar-res/packages | paste -sd: -)"
# aapt1 has no navigation type: the graph lives in res/xml, and R gets the navigation class the
# code names, with the graph's xml id
r=$gen/me/galnolix/vidvocrsdk/R.java
graph=$(sed -n 's/.*int vidv_ocr_nav_graph=\(0x7f[0-9a-f]*\);.*/\1/p' "$r")
sed -i "s/^public final class R {/public final class R {\n    public static final class navigation {\n        public static final int vidv_ocr_nav_graph=$graph;\n    }/" "$r"
