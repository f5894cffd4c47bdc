#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars and makes R and the resource package with
# Debian's aapt. app/: classes into target/classes, res/ to aapt; classes/: classes only;
# test/: classes into target/test-classes. Run by Maven in generate-sources.
set -euo pipefail
cd "$(dirname "$0")"
aars=target/aars
mkdir -p target/classes target/test-classes target/generated-sources/r
res=(-S src/main/res -S stubs/res)
packages=()
for aar in "$aars"/app/*.aar "$aars"/classes/*.aar "$aars"/test/*.aar; do
  [ -e "$aar" ] || continue
  dir="${aar%.aar}"
  rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
  out=target/classes
  case "$aar" in */test/*) out=target/test-classes ;; esac
  if [ -f "$dir/classes.jar" ]; then
    unzip -qq -o "$dir/classes.jar" -d "$out" && rm -rf "$out/META-INF"
  fi
  case "$aar" in */app/*) ;; *) continue ;; esac
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J target/generated-sources/r -F target/resources.ap_ \
  ${extra:+--extra-packages "$extra"}
