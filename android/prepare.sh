#!/usr/bin/env bash
# Maven puts no AAR on a class path and can't follow the androidx POMs: this fetches the closure in
# libraries.txt, unzips its classes into target/classes (test ones into target/test-classes), and
# compiles the app's and the libraries' resources with aapt into target/resources.ap_ and library R classes.
# Usage: prepare.sh <local Maven repository> <target dir>
set -euo pipefail
repo=$1; out=$2; cd "$(dirname "$0")/.."
lib=$out/android
if [ ! -f "$lib/.done" ]; then
  rm -rf "$lib"; mkdir -p "$lib/main" "$lib/test" "$lib/aar-main" "$lib/aar-test"
  scope=main; items=""
  while read -r line; do
    case "$line" in "# test") scope=test; continue ;; ""|"#"*) continue ;; esac
    IFS=: read -r g a v t <<<"$line"
    items+="<artifactItem><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>${t:-jar}</type><outputDirectory>$lib/$scope</outputDirectory></artifactItem>"
  done < android/libraries.txt
  cat > "$lib/pom.xml" <<POM
<project><modelVersion>4.0.0</modelVersion><groupId>local</groupId><artifactId>android-libraries</artifactId><version>1</version>
<build><plugins><plugin><artifactId>maven-dependency-plugin</artifactId><version>3.8.1</version>
<configuration><artifactItems>$items</artifactItems></configuration></plugin></plugins></build></project>
POM
  mvn -q -B -f "$lib/pom.xml" dependency:copy -Dmaven.repo.local="$repo"
  for scope in main test; do
    dest=$out/classes; [ $scope = test ] && dest=$out/test-classes
    mkdir -p "$dest"
    for jar in "$lib/$scope"/*.jar; do unzip -qqo "$jar" -d "$dest" -x 'module-info.class' 'META-INF/versions/*'; done
    for aar in "$lib/$scope"/*.aar; do
      x=$lib/aar-$scope/$(basename "$aar" .aar); unzip -qo "$aar" -d "$x"
      for jar in "$x"/classes.jar "$x"/libs/*.jar; do [ -f "$jar" ] && unzip -qqo "$jar" -d "$dest" -x 'module-info.class' 'META-INF/versions/*'; done
      # aapt v1 rejects the <id name=".."/> shorthand and the API 29 framework has no lStar
      [ -d "$x/res" ] && find "$x/res" -name '*.xml' -path '*values*' -exec sed -i -e 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' -e '/android:lStar/d' {} +
    done
  done
  touch "$lib/.done"
fi
res=(); packages=()
for x in "$lib"/aar-main/*; do
  [ -d "$x/res" ] && res+=(-S "$x/res")
  [ -s "$x/R.txt" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
done
mkdir -p "$out/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$out/generated-sources/r" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$out/resources.ap_"
# The first commit's R.java is the app's R; aapt's copy of it goes
rm -f "$out/generated-sources/r/com/jalbetix/audioengineers/R.java"
