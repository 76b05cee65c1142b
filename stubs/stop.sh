#!/usr/bin/env bash
# Stops the stand-ins started by stubs/start.sh (local runs and tests only), using their pid files.
cd "$(dirname "$0")/.."
for f in target/stubs/pids/*.pid; do
  [ -e "$f" ] || continue
  pid=$(cat "$f")
  # only our own stand-in JVMs (the pid may have been reused since)
  if [ -r "/proc/$pid/cmdline" ] && tr '\0' ' ' <"/proc/$pid/cmdline" | grep -q ' stubs\.'; then
    kill -KILL "$pid" 2>/dev/null
  fi
  rm -f "$f"
done
echo "stand-ins stopped"
