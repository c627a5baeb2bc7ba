#!/usr/bin/env bash
# Build step run by the pom in generate-sources: copies the sources to target/ksrc (without the
# files the pom leaves out), unpacks the AARs Maven resolved into the class output folders, and
# makes dev.kiki.core.R, the AARs' R classes and the resources APK with Debian's aapt.
set -euo pipefail
excluded="${1:-}"
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

rm -rf "$T/ksrc" "$T/aar"
mkdir -p "$T/ksrc" "$T/aar" "$T/merged" "$T/classes" "$T/test-classes/com/android/tools"
cp -r src/main/java/. "$T/ksrc/"
[ -d stubs/archivepatcher ] && cp -r stubs/archivepatcher/. "$T/ksrc/"
for f in $excluded; do rm -f "$T/ksrc/$f"; done

res_args=()
packages=()
while IFS= read -r aar; do
  scope=$(basename "$(dirname "$aar")")
  dir="$T/aar/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$dir"
  out="$T/classes"
  [ "$scope" = test ] && out="$T/test-classes"
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
  done
  [ "$scope" = test ] && continue
  if [ -d "$dir/res" ]; then
    # Debian's aapt reads neither <id name=".."/> nor a format on an android: attribute.
    find "$dir/res" -path '*/values*/*.xml' -exec perl -0pi -e \
      's/<id name="([^"]+)"\s*\/>/<item type="id" name="$1"\/>/g; s/<attr format="[^"]*" (name="android:)/<attr $1/g; s/(<attr name="android:[^"]+")\s+format="[^"]*"/$1/g' {} +
    res_args+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(perl -0pe 's/<!--.*?-->//gs' "$dir/AndroidManifest.xml" | grep -o 'package="[^"]*"' | head -1 | cut -d'"' -f2)")
  fi
done < <(find "$T/aars" -name '*.aar' | sort)

# The manifest Robolectric reads (aapt compiles it into the resources APK): the SDK's, with the example host's application entries merged
# in and ${applicationId} filled in with the package, as a host app's build merges the two.
perl -0pe 'BEGIN { local $/; open(my $h, "<", "example/AndroidManifest.xml") or die; ($host) = <$h> =~ m{<application>(.*)</application>}s }
  s{</application>}{$host</application>}; s/\$\{applicationId\}/dev.kiki.core/g' src/main/AndroidManifest.xml > "$T/merged/AndroidManifest.xml"

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id -M "$T/merged/AndroidManifest.xml" \
  -I "$FRAMEWORK" -S src/main/res "${res_args[@]}" --extra-packages "$extra" \
  -J "$T/ksrc" -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/$T/merged/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=dev.kiki.core
PROPS
