#!/usr/bin/env bash
# Puts the AARs' classes on the class paths and makes the resource package and R classes with aapt.
set -euo pipefail
target=$1
unpacked=$target/aar-unpacked
gen=$target/generated-sources/r
rm -rf "$unpacked" "$gen"
mkdir -p "$unpacked" "$gen" "$target/classes" "$target/test-classes"

libraries=()
packages=()
for scope in main test; do
  output=$target/classes
  [ "$scope" = test ] && output=$target/test-classes
  for aar in "$target/aar/$scope"/*.aar; do
    dir=$unpacked/$scope/$(basename "$aar" .aar)
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$output" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' 'module-info.class'
    done
    if [ "$scope" = main ] && [ -d "$dir/res" ]; then
      # aapt v1 rejects <id name="x"/> in library values.
      find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
      libraries+=(-S "$dir/res")
      if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
      fi
    fi
  done
done

# Attributes newer than Debian's framework resources, declared with their public ids.
extras=$unpacked/android-extras
mkdir -p "$extras/res/values"
cat > "$extras/AndroidManifest.xml" <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
XML
cat > "$extras/res/values/public.xml" <<'XML'
<resources>
  <attr name="lStar" format="float"/>
  <attr name="dataExtractionRules" format="reference"/>
  <public type="attr" name="lStar" id="0x01010647"/>
  <public type="attr" name="dataExtractionRules" id="0x0101063e"/>
</resources>
XML
framework=/usr/share/android-framework-res/framework-res.apk
aapt package -f -x -M "$extras/AndroidManifest.xml" -S "$extras/res" -I "$framework" -F "$extras/android-extras.apk"

extra_packages=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -I "$framework" -I "$extras/android-extras.apk" -S src/main/res "${libraries[@]}" \
  --extra-packages "$extra_packages" -J "$gen" -F "$target/resources.ap_"
# The app keeps its own R.java.
rm -f "$gen/eu/renbelor/svremote/R.java"
