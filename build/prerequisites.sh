#!/usr/bin/env bash
# Debian packages the build needs: aapt and the framework resources it links against, apksigner
# and zipalign for the watch APK, and libcurl and cJSON for the native core.
set -euo pipefail
packages="aapt android-framework-res apksigner zipalign libcurl4-openssl-dev libcjson-dev zip unzip"
if ! dpkg -s $packages > /dev/null 2>&1; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq $packages > /dev/null
fi
