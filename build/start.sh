#!/usr/bin/env bash
# Starts the application: build/start.sh [-data <workspace>] [more Eclipse/JVM-less args]
# Builds the runtime once (mvn package) when build/app/target/rcp is missing, writes its config.ini when the
# jars changed, then runs it through org.eclipse.equinox.launcher (the JVM exits when the window closes).
# Workspace (state, preferences, repository list): $ROS_WORKSPACE or ~/.ros-workspace unless -data is given.
# Uses $DISPLAY; with no display it runs under xvfb-run. JVM options: $ROS_VMARGS.
set -euo pipefail
HERE=$(cd "$(dirname "$0")" && pwd)
ROOT=$(cd "$HERE/.." && pwd)
RCP="$HERE/app/target/rcp"
if ! ls "$RCP"/plugins/com.ibm.cic.author.ros.ui-*.jar >/dev/null 2>&1; then
  echo "[start] building the runtime (mvn -B -q -DskipTests package) ..."
  (cd "$ROOT" && mvn -B -q -DskipTests package)
fi
CONF="$RCP/configuration/config.ini"
if [[ ! -f "$CONF" || -n "$(find "$RCP/plugins" -newer "$CONF" -name '*.jar' 2>/dev/null | head -1)" ]]; then
  "$HERE/make-config.sh" "$RCP" com.ibm.cic.author.ros.ui.application com.ibm.cic.author.ros.ui.product
fi
LAUNCHER=$(ls "$RCP"/plugins/org.eclipse.equinox.launcher-*.jar)
ARGS=("$@")
if [[ " ${ARGS[*]:-} " != *" -data "* ]]; then
  WS=${ROS_WORKSPACE:-$HOME/.ros-workspace}
  mkdir -p "$WS"
  ARGS=(-data "$WS" "${ARGS[@]}")
fi
CMD=(java ${ROS_VMARGS:-} -jar "$LAUNCHER" -configuration "$RCP/configuration" -nosplash "${ARGS[@]}")
if [[ -z "${DISPLAY:-}" ]]; then
  echo "[start] no DISPLAY: running under xvfb-run"
  exec xvfb-run -a -s "-screen 0 1280x1024x24" "${CMD[@]}"
fi
exec "${CMD[@]}"
