#!/usr/bin/env bash
# Packages the app's and the libraries' resources with Debian's aapt (v1) and generates R.
# Called by Maven (generate-sources) after the AARs are copied into target/aar/.
# Also puts each AAR's classes.jar onto the classpath (target/classes) and writes the
# test_config.properties through which Robolectric finds the resource apk and the manifest.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
rm -rf $T/aarres $T/aarx $T/generated-sources/r
mkdir -p $T/aarres $T/aarx $T/generated-sources/r $T/classes/com/android/tools
args=() packages=()
for aar in $T/aar/*.aar; do
  name=$(basename "$aar" .aar) dir=$T/aarx/$(basename "$aar" .aar)/
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"classes.jar "$dir"libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d $T/classes
  done
  [ -n "$(find "$dir"res -type f 2>/dev/null | head -1)" ] || continue
  cp -r "$dir"res $T/aarres/$name
  # aapt v1 fixes: <id name=".."/> items, format= on redeclared android: attrs, forward @id references
  find $T/aarres/$name -name '*.xml' -path '*/values*' -exec sed -i -E \
    -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
    -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' \
    -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' {} +
  find $T/aarres/$name -name '*.xml' -path '*/layout*' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
  args+=(-S $T/aarres/$name)
  packages+=("$(grep -o 'package="[^"]*"' "$dir"AndroidManifest.xml | cut -d\" -f2)")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -S src/main/res "${args[@]}" $( [ -d src/main/assets ] && echo -A src/main/assets ) \
  -I "$FRAMEWORK" -J $T/generated-sources/r --extra-packages "$extra" -F $T/resources.ap_
cat > $T/classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$(pwd)/$T/resources.ap_
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_custom_package=com.jaltetix.app.entry
PROPS
