#!/usr/bin/env bash
# Installs the Debian packages the build needs where they are missing, then builds and runs the tests.
set -euo pipefail
packages=()
command -v aapt >/dev/null || packages+=(aapt)
command -v ffmpeg >/dev/null || packages+=(ffmpeg)
[ -f /usr/share/android-framework-res/framework-res.apk ] || packages+=(android-framework-res)
if [ ${#packages[@]} -gt 0 ]; then
    sudo=$(command -v sudo || true)
    $sudo apt-get update -qq && $sudo apt-get install -y -qq "${packages[@]}"
fi
mvn -B -q test "$@"
