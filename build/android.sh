#!/usr/bin/env bash
# The Android part of the build, run by Maven (pom.xml) after it has copied the AARs to target/aar:
# puts each AAR's classes on the class path (target/classes, or target/test-classes for the test
# ones) and links src/main/res with the AARs' res through Debian's aapt, which writes R.java for the
# app and each library package and the resource APK that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf $t/aar-unpacked $t/generated-sources/r
mkdir -p $t/generated-sources/r
res=() packages=()
for scope in main test; do
  classes=$t/classes
  [ $scope = test ] && classes=$t/test-classes
  mkdir -p $classes
  for aar in $(cd $t/aar/$scope && find . -name '*.aar' -printf '%P\n' | sort); do
    dir=$t/aar-unpacked/$scope/$aar
    mkdir -p $dir
    unzip -q -o $t/aar/$scope/$aar -d $dir
    for jar in $dir/classes.jar $dir/libs/*.jar; do
      [ -f $jar ] && unzip -q -o $jar -d $classes
    done
    if [ $scope = main ] && [ -d $dir/res ]; then
      res+=(-S $dir/res)
      packages+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $dir/AndroidManifest.xml | head -n 1))
    fi
  done
done
aapt package -f -m -J $t/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets --auto-add-overlay --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -I /usr/share/android-framework-res/framework-res.apk -F $t/resources.ap_
