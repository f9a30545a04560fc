#!/usr/bin/env bash
# Packages the manifest, src/main/res and src/main/assets with Debian's aapt into target/resources.ap_
# (the resource package Robolectric reads), and fails when a packaged id differs from the committed R.java.
# With --pin it first rewrites src/main/res/values/public.xml: every resource in res/ pinned to its R.java id.
set -euo pipefail
cd "$(dirname "$0")/.."
R=src/main/java/com/android/geakmusic/R.java
FW=/usr/share/android-framework-res/framework-res.apk
out="${RES_OUT:-target}/aapt"
rm -rf "$out"; mkdir -p "$out/gen" "$out/probe"

# "type name id" for each constant of an R.java
ids() { awk '/static final class/ {t=$5} /static final int/ {split($5, a, "[=;]"); print t, a[1], a[2]}' "$1" | sort; }

assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
if [ "${1:-}" = --pin ]; then
  cp -r src/main/res "$out/probe/res"; rm -f "$out/probe/res/values/public.xml"
  aapt package -f -M src/main/AndroidManifest.xml -S "$out/probe/res" -I "$FW" -J "$out/probe"
  { echo '<?xml version="1.0" encoding="utf-8"?>'; echo '<!-- Written by scripts/resources.sh with pin: each resource keeps its id in R.java. -->'; echo '<resources>'
    join <(ids "$out/probe/R.java" | awk '{print $1 "/" $2}' | sort) \
         <(ids "$R" | awk '{print $1 "/" $2, $3}' | sort) |
      awk '{split($1, a, "/"); printf "    <public type=\"%s\" name=\"%s\" id=\"%s\" />\n", a[1], a[2], $2}'
    echo '</resources>'; } > src/main/res/values/public.xml
fi
aapt package -f -M src/main/AndroidManifest.xml -S src/main/res "${assets[@]}" -I "$FW" \
  -F "${RES_OUT:-target}/resources.ap_" -J "$out/gen"
bad=$(comm -23 <(ids "$out/gen/R.java") <(ids "$R"))
if [ -n "$bad" ]; then
  echo "resources: these packaged ids are not the ones in R.java (run scripts/resources.sh --pin; names must be R.java's):" >&2
  echo "$bad" >&2; exit 1
fi
echo "resources: target/resources.ap_ matches R.java"
