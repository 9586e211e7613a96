#!/usr/bin/env bash
# Starts one program of the project with the run settings it needs on this machine (see README.md):
#   ./run.sh MAIN_CLASS [name:=value ...] [@file ...]     (@file: one argument a line, read from that file)
# Needs `mvn -B -DskipTests install` first. Under no display, wrap it in xvfb-run.
set -eu
here=$(cd "$(dirname "$0")" && pwd)
main=$1; shift
args=()
for a in "$@"; do
  if [[ $a == @* ]]; then
    while IFS= read -r line || [ -n "$line" ]; do [ -n "$line" ] && args+=("$line"); done < "${a#@}"
  else
    args+=("$a")
  fi
done
cp_file=$here/stubs/server/target/classpath.txt
if [ ! -s "$cp_file" ]; then
  mvn -q -B -f "$here/stubs/server/pom.xml" dependency:build-classpath -Dmdep.outputFile="$cp_file" >/dev/null
fi
java_home=$(dirname "$(dirname "$(readlink -f "$(command -v java)")")")
export UNO_PATH=${UNO_PATH:-/usr/lib/libreoffice/program}
export LD_LIBRARY_PATH=$java_home/lib${LD_LIBRARY_PATH:+:$LD_LIBRARY_PATH}
export PATH=$here/stubs/bin:$PATH
tmp=${EDI_TMPDIR:-/tmp/edi}/
mkdir -p "$tmp"
exec java --add-exports java.desktop/sun.swing=ALL-UNNAMED \
  -Djava.library.path="$UNO_PATH" -Djava.io.tmpdir="$tmp" ${JAVA_OPTS_EDI:-} \
  -cp "$here/stubs/server/target/classes:$(cat "$cp_file")" "$main" ${args[@]+"${args[@]}"}
