#!/usr/bin/env bash
# Android steps of the Maven build (see pom.xml): Maven cannot put AARs on a class path or run aapt.
#   unpack    <basedir> <builddir>: unzip every copied AAR beside itself, its jars into classes/ (test AARs
#             into test-classes/), and make its values readable by aapt1.
#   resources <basedir> <builddir>: aapt builds resources.ap_ and the R classes of the libraries; the app's own
#             R.java stays the checked-in one (res/values/public.xml pins its ids).
set -euo pipefail
step=$1 base=$2 out=$3
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

unpack() { # $1 = aar dir, $2 = classes dir
  mkdir -p "$2"
  find "$1" -name '*.aar' | sort | while read -r aar; do
    dir=${aar%.aar}
    [ -f "$dir/.done" ] && continue
    # A test AAR that main already has is on the test class path through classes/.
    [ "$1" = "$out/aar/test" ] && [ -f "$out/aar/main/${aar#"$1"/}" ] && continue
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$2" -x 'META-INF/MANIFEST.MF'
    done
    if [ -d "$dir/res" ]; then
      # aapt1 knows neither <id name=".."/> nor the API 31 attribute android:lStar.
      find "$dir/res" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' -e '/<attr name="android:lStar"\s*\/>/d'
    fi
    touch "$dir/.done"
  done
}

resources() {
  local gen=$out/generated-sources/aapt res=() pkgs=()
  rm -rf "$gen" && mkdir -p "$gen"
  while read -r dir; do
    [ -d "$dir/res" ] || continue
    res+=(-S "$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    case "$pkg" in com.meldato.app|coil.base|'') ;; *) pkgs+=("$pkg") ;; esac
  done < <(find "$out/aar/main" -name .done -printf '%h\n' | sort)
  target=$(sed -n 's/.*android:targetSdkVersion="\([0-9]*\)".*/\1/p' "$base/src/main/AndroidManifest.xml")
  aapt package -f -m --auto-add-overlay --min-sdk-version 26 --target-sdk-version "${target:-34}" \
    -M "$base/src/main/AndroidManifest.xml" -I "$FRAMEWORK" -S "$base/src/main/res" "${res[@]}" \
    -A "$base/src/main/assets" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$gen" -F "$out/resources.ap_"
  rm -f "$gen/com/meldato/app/R.java"
  # ContextCompat reads ColorStateListItem_android_lStar on API 31+; aapt1 dropped that attribute.
  find "$gen" -name R.java -print0 | xargs -0 perl -0pi -e \
    's/(public static final int ColorStateListItem_lStar = (\d+);)/$1\n        public static final int ColorStateListItem_android_lStar = $2;/'
  mkdir -p "$out/classes"
  find "$gen" -name R.java > "$out/r-sources.txt"
  javac -nowarn -d "$out/classes" @"$out/r-sources.txt"
  mkdir -p "$out/test-classes/com/android/tools"
  cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_merged_assets=$base/src/main/assets
android_custom_package=com.meldato.app
PROPS
}

case "$step" in
  unpack) unpack "$out/aar/main" "$out/classes"; [ -d "$out/aar/test" ] && unpack "$out/aar/test" "$out/test-classes" ;;
  resources) resources ;;
esac
