#!/bin/bash
# Runs in generate-sources: unpacks the AARs that maven-dependency-plugin copied (classes into
# target/classes, test ones into target/test-classes), compiles the OpenVPN API's AIDL from
# stubs/aidl, and has aapt make R and the resources apk that Robolectric reads.
set -e
cd "$(dirname "$0")/.."
t=target
res=()
packages=()
for scope in main test; do
    out=$t/classes
    [ $scope = test ] && out=$t/test-classes
    mkdir -p $out
    for aar in $t/aar/$scope/*.aar; do
        dir=$t/aar/$scope/$(basename "$aar" .aar)
        rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d $out
        done
        if [ $scope = main ] && [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
            res+=(-S "$dir/res")
            packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
        fi
    done
done

mkdir -p $t/generated-sources/aidl $t/generated-sources/r
echo 'parcelable android.content.Intent;' > $t/framework.aidl
aidl --lang=java -p$t/framework.aidl -Istubs/aidl -o $t/generated-sources/aidl stubs/aidl/de/blinkt/openvpn/api/*.aidl

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    -J $t/generated-sources/r --extra-packages "$(IFS=:; echo "${packages[*]}")" -F $t/resources.ap_
