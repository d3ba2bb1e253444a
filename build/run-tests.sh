#!/usr/bin/env bash
# Runs the tests of the test fragment inside the real Equinox runtime + workbench, under Xvfb (called by
# `mvn verify`): run-tests.sh <app target dir> <tests fragment jar> [JVM args, e.g. -Drcptest.include=.*QuickStartTest]
# Exit code 0 = all tests passed; anything else fails the build.
set -euo pipefail
t0=$(date +%s%N)
HERE=$(cd "$(dirname "$0")" && pwd)
TARGET=$(cd "$1" && pwd)
FRAGMENT=$2
shift 2
RCP="$TARGET/rcp"            # runtime assembled by `mvn package`
T="$TARGET/rcp-test"         # test runtime: the same jars (symlinked) + the test fragment; fresh every run
APP=com.ibm.cic.author.ros.ui.testapp
rm -rf "$T" && mkdir -p "$T/plugins"
ln -s "$RCP"/plugins/*.jar "$T/plugins/"
cp "$FRAGMENT" "$T/plugins/"
# the launcher's own folder is the install area, and <install>/configuration would be read as a shared parent
# configuration (with its registry cache): use a real copy of the launcher here, and no cascading
rm "$T"/plugins/org.eclipse.equinox.launcher-*.jar
cp "$RCP"/plugins/org.eclipse.equinox.launcher-*.jar "$T/plugins/"
"$HERE/make-config.sh" "$T" $APP com.ibm.cic.author.ros.ui.product >/dev/null
LAUNCHER=$(ls "$T"/plugins/org.eclipse.equinox.launcher-*.jar)
echo "[run-tests] $(ls "$T/plugins" | wc -l) jars, application $APP, log $T/test-output.log"
set +e
timeout --kill-after=10 900 \
  xvfb-run -a -s "-screen 0 1280x1024x24" \
  java -Dosgi.configuration.cascaded=false -Drcptest.exitCodeFile="$T/exit-code" -Duser.home="$T/home" "$@" \
       -jar "$LAUNCHER" -configuration "$T/configuration" -data "$T/ws" -consoleLog -nosplash \
  2>&1 | grep --line-buffered -v 'SessionManagerDBus' | tee "$T/test-output.log"
rc=${PIPESTATUS[0]}
set -e
file_rc=$(cat "$T/exit-code" 2>/dev/null || echo missing)
echo "[run-tests] JVM exit code $rc, exit-code file: $file_rc, took $(( ($(date +%s%N) - t0) / 1000000 )) ms"
if [[ "$rc" != 0 || "$file_rc" != 0 ]]; then
  echo "[run-tests] TESTS FAILED"
  [[ "$rc" != 0 ]] && exit "$rc" || exit 1
fi
echo "[run-tests] all tests passed"
