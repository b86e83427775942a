#!/usr/bin/env bash
# Build step: Debian's aapt packages the manifest and src/main/res into target/resources.ap_,
# the R.java it generates must match src/main/java's R.java name for name and value for value,
# and Robolectric is pointed at the package through com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
top=$PWD
mkdir -p target/aapt-r target/test-classes/com/android/tools
aapt package -f -M src/main/AndroidManifest.xml -S src/main/res \
  -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_ -J target/aapt-r

# One "type.name value" line per resource id, values in decimal.
entries() {
  local type="" line
  while IFS= read -r line; do
    if [[ $line =~ class[[:space:]]+([A-Za-z_]+) ]]; then
      type=${BASH_REMATCH[1]}
    elif [[ $line =~ int[[:space:]]+([A-Za-z0-9_]+)[[:space:]]*=[[:space:]]*(0x[0-9a-fA-F]+|[0-9]+)\; ]]; then
      echo "$type.${BASH_REMATCH[1]} $((BASH_REMATCH[2]))"
    fi
  done < "$1" | sort
}
if ! diff <(entries src/main/java/com/elravik/android/unique_rabbit/R.java) <(entries target/aapt-r/R.java); then
  echo "R.java differs from the R.java that aapt generates from src/main/res (< given, > aapt)" >&2
  exit 1
fi

cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$top/target/resources.ap_
android_merged_manifest=$top/src/main/AndroidManifest.xml
PROPS

# androidx.test:monitor is an AAR: its classes.jar goes on the test class path.
rm -rf target/monitor && mkdir target/monitor
(cd target/monitor && jar xf ../monitor.aar classes.jar && mv classes.jar ../androidx-test-monitor.jar)
