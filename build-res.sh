#!/usr/bin/env bash
# Makes R and target/app.apk from src/main/res and each AAR's res with Debian's aapt, puts each
# AAR's classes into target/classes, and tells Robolectric where the app's resources are.
set -euo pipefail
t=target
rm -rf $t/aar-x
mkdir -p $t/aar-x $t/classes/com/android/tools $t/generated-sources/r
res=() pkgs=()
for a in $t/aars/*.aar; do
    d=$t/aar-x/$(basename "$a" .aar)
    unzip -qo "$a" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/classes
    case "$a" in *support-*|*viewmodel-1.1.1*) continue ;; esac
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    [ -d "$d/res" ] || continue
    # aapt v1 reads no <id name="x"/>
    [ -f "$d/res/values/values.xml" ] && sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' "$d/res/values/values.xml"
    res+=(-S "$d/res")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $t/app.apk
cat > $t/classes/com/android/tools/test_config.properties <<END
android_resource_apk=$PWD/$t/app.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.example.zhou.iwrite
END
