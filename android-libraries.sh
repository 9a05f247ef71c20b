#!/usr/bin/env bash
# Turns the libraries that Maven copied to target/libs into what javac, aapt and Robolectric read:
# their classes, unpacked into target/classes, where javac and the tests find them, the resource
# apk and the libraries' R classes (not the app's own R).
set -euo pipefail
cd "$(dirname "$0")"
target=target
capacitor=node_modules/@capacitor/android/capacitor/src/main
rm -rf "$target/aar" "$target/generated-sources/r"
mkdir -p "$target/aar" "$target/classes" "$target/generated-sources/r"
resources=()
packages=(com.getcapacitor.android)
for library in "$target"/libs/*; do
  if [[ $library == *.jar ]]; then
    unzip -qo "$library" -d "$target/classes"
    continue
  fi
  unpacked=$target/aar/$(basename "$library" .aar)
  unzip -qo "$library" -d "$unpacked"
  unzip -qo "$unpacked/classes.jar" -d "$target/classes"
  if [[ -d $unpacked/res ]]; then
    # This aapt knows no <id> tag, nor the attribute android:lStar, newer than its framework-res.
    find "$unpacked/res" -name '*.xml' -exec sed -i \
      -e 's/<id name=/<item type="id" name=/g' -e '/<attr name="android:lStar"\/>/d' {} +
    resources+=(-S "$unpacked/res")
  fi
  package=$(grep -o 'package="[^"]*"' "$unpacked/AndroidManifest.xml" | cut -d'"' -f2)
  # androidx.viewpager's R is committed in src/main/java.
  [[ $package == androidx.viewpager ]] || packages+=("$package")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -S src/main/res -S "$capacitor/res" "${resources[@]}" -A src/main/assets -A "$capacitor/assets" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$target/generated-sources/r" \
  -F "$target/resources.apk" --extra-packages "$(IFS=:; echo "${packages[*]}")"
# The app's R is committed in src/main/java.
rm "$target/generated-sources/r/ru/fenvibex/app/R.java"
