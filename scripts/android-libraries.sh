#!/usr/bin/env bash
# Build step (generate-sources): unpacks the Android libraries that Maven copied into
# target/android-libraries, puts their classes in target/classes, and links the app's and the
# libraries' resources with Debian's aapt into target/sakay.ap_ and R classes.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
unpacked=$t/android-libraries/unpacked
gen=$t/generated-sources/r
mkdir -p $t/classes $unpacked
rm -rf $gen
res=()
packages=()
for lib in $t/android-libraries/*.aar $t/android-libraries/*.jar; do
  name=$(basename "$lib")
  dir=$unpacked/$name
  if [ ! -d "$dir" ]; then
    if [[ $name == *.jar ]]; then
      mkdir -p "$dir" && unzip -qo "$lib" -d $t/classes
      continue
    fi
    unzip -qo "$lib" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d $t/classes
    done
    if [ -d "$dir/res" ]; then
      # aapt 10 does not know three newer forms of resource XML.
      find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name=#<item type="id" name=#g' \
        -e '/<attr[^>]*name="android:/ s# format="[^"]*"##' {} +
      find "$dir/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
    fi
  fi
  [[ $name == *.aar ]] || continue
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  [ -s "$dir/R.txt" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
done

mkdir -p $gen
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  -J $gen -F $t/sakay.ap_

# Each library's R extends the app's, so the libraries' code reads the ids that aapt gave.
app_r=$gen/com/galravik/sakay/R.java
sed -i 's/public static final class/public static class/' $app_r
types=$(sed -n 's/^ *public static class \([a-z_]*\) {/\1/p' $app_r)
for package in $(printf '%s\n' "${packages[@]}" | sort -u); do
  mkdir -p $gen/${package//.//}
  {
    echo "package $package;"
    echo "public final class R {"
    for type in $types; do
      echo "  public static class $type extends com.galravik.sakay.R.$type {}"
    done
    echo "}"
  } > $gen/${package//.//}/R.java
done
