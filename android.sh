#!/usr/bin/env bash
# Run by Maven at generate-sources. Unpacks the AARs that copy-dependencies put in target/aar and
# target/test-aar, puts their classes on the class paths, makes R and the resource table with aapt,
# and writes the test_config.properties that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")"
top=$PWD/target
res=(-S src/main/res)
packages=()
unpack() { # aar, folder its classes go to
  local dir=$top/unpacked/$(basename "$1" .aar)
  rm -rf "$dir" && mkdir -p "$dir" "$2" && unzip -qo "$1" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$2" -x 'META-INF/*'
  done
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  [ -s "$dir/R.txt" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
  return 0
}
for aar in "$top"/aar/*.aar; do unpack "$aar" "$top/classes"; done
for aar in "$top"/test-aar/*.aar; do unpack "$aar" "$top/test-classes"; done
mkdir -p "$top/generated-sources/r"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$top/generated-sources/r" -F "$top/resources.ap_" --extra-packages "$extra" "${res[@]}"
mkdir -p "$top/test-classes/com/android/tools"
cat > "$top/test-classes/com/android/tools/test_config.properties" <<END
android_resource_apk=$top/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.quavilix.whatstatusdownloader
END
