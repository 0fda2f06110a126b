#!/usr/bin/env bash
# Android steps that Maven has no plugin for here, run by the pom in generate-sources:
#  1. every AAR (copied to target/aar-files by maven-dependency-plugin) is unpacked in target/aars and its
#     classes go to target/classes, so that they are on the compile and test class paths;
#  2. aapt 1 links src/main/res with the AARs' res into target/resources.ap_ and writes the R classes
#     (one per AAR package, plus com.facebook and pt.aldalor.apic2020, which the code reads ids through);
#  3. Robolectric's test_config.properties points at that resource file, the manifest and the assets.
set -euo pipefail
framework=$1
t=target
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/r-src"

stamp=$t/aars/.unpacked
if [ ! -e "$stamp" ] || [ -n "$(find "$t/aar-files" -name '*.aar' -newer "$stamp" -print -quit)" ]; then
  rm -rf "$t/aars" && mkdir -p "$t/aars"
  for aar in "$t"/aar-files/*.aar; do
    unzip -qo "$aar" -d "$t/aars/$(basename "$aar" .aar)"
  done
  for jar in "$t"/aars/*/classes.jar "$t"/aars/*/libs/*.jar; do
    [ -e "$jar" ] && unzip -qo "$jar" -d "$t/classes"
  done
  # Fix-ups that aapt 1 needs on the AARs' res (never on the project's own res)
  for d in "$t"/aars/*/res; do
    find "$d" -path '*/values*' -name '*.xml' -exec sed -i -E \
      's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g; s#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g; s#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g' {} +
    find "$d" -path '*/layout*' -name '*.xml' -exec sed -i -E 's#"@id/#"@+id/#g' {} +
  done
  touch "$stamp"
  rm -f "$t/resources.ap_"
fi

if [ -e "$t/resources.ap_" ] && [ -z "$(find src/main/res src/main/AndroidManifest.xml -newer "$t/resources.ap_" -print -quit)" ]; then
  exit 0
fi
res=(-S src/main/res)
packages=com.facebook:pt.aldalor.apic2020
for d in "$t"/aars/*/; do
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res+=(-S "$d/res"); fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && [ "$p" != pt.aldalor.apic ] && packages+=":$p"
done
rm -rf "$t/r-src" && mkdir -p "$t/r-src"
aapt package -f -m -J "$t/r-src" -M src/main/AndroidManifest.xml -I "$framework" "${res[@]}" \
  --auto-add-overlay --extra-packages "$packages" -F "$t/resources.ap_"
javac -nowarn -encoding UTF-8 -d "$t/classes" $(find "$t/r-src" -name R.java)

root=$(pwd)
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$root/$t/resources.ap_
android_merged_assets=$root/src/main/assets
android_custom_package=pt.aldalor.apic
PROPS
