#!/usr/bin/env bash
# Unpacks the AAR dependencies (classes into target/classes, res and manifest beside them) and runs
# Debian's aapt to generate the R classes and the resource APK that Robolectric reads.
set -euo pipefail
target=target
classes=$target/classes
mkdir -p "$classes" "$target/generated-sources/r"
res_args=(-S 001_uts/src/main/res)
[ -d 005_dypay/src/main/res ] && res_args+=(-S 005_dypay/src/main/res)
packages=(com.ss.android.dypay)
for aar in "$target"/aar/*.aar; do
    dir=${aar%.aar}
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -qo "$aar" classes.jar 'res/*' AndroidManifest.xml -d "$dir" 2>/dev/null || true
        [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -x 'META-INF/*' -d "$classes"
        if [ -d "$dir/res" ]; then
            # This aapt knows neither <id name=...> nor the API 31 attribute android:lStar.
            find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
                -e 's/<id name=/<item type="id" name=/g' -e '/name="android:lStar"/d' {} +
        fi
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M 001_uts/src/main/AndroidManifest.xml "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$target/generated-sources/r" \
    --extra-packages "$extra" -F "$target/resources.ap_"
