#!/usr/bin/env bash
# Stand-in cluster for local runs and tests only: starts the shared Store (BASE_PORT-10, i.e. 43190),
# N Node processes on 127.0.0.1:BASE_PORT.., the PoP stand-in (43112) and the results stand-in (43111).
# Usage: stubs/start.sh N [BASE_PORT=43200] [SERVERS_FILE=servers.txt]     Stop: stubs/stop.sh
set -euo pipefail
N=${1:?usage: stubs/start.sh N [BASE_PORT] [SERVERS_FILE]}
BASE=${2:-43200}
SERVERS=$(realpath -m "${3:-servers.txt}")
cd "$(dirname "$0")/.."
export JAVA_HOME=${JAVA_HOME:-$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -1)}
D=target/stubs
bash stubs/stop.sh >/dev/null 2>&1 || true
mkdir -p "$D/pids" "$D/logs"

# Build the stubs on their own (protobuf sources + runtime classpath from Maven), so a half-written
# client under src/ does not stop the stand-ins from starting.
mvn -q generate-sources dependency:build-classpath -Dmdep.outputFile=target/cp.txt
rm -rf "$D/classes"
"$JAVA_HOME/bin/javac" -nowarn --release 21 -d "$D/classes" -cp "$(cat target/cp.txt)" stubs/*.java \
  $(find target/generated-sources/protobuf/java -name '*.java')
CP="$D/classes:$(cat target/cp.txt)"
JVM=(-Xms8m -Xss256k -XX:+UseSerialGC -XX:TieredStopAtLevel=1 -XX:CICompilerCount=1 -XX:-UsePerfData)

run() {  # run NAME java-args...
  local name=$1; shift
  nohup "$JAVA_HOME/bin/java" "${JVM[@]}" "$@" >"$D/logs/$name.log" 2>&1 &
  echo $! >"$D/pids/$name.pid"
}
run store -Xmx1g -cp "$CP" stubs.Store $((BASE - 10))
: >"$SERVERS"
for ((i = 0; i < N; i++)); do
  run "node-$((BASE + i))" -Xmx128m -cp "$CP" stubs.Node $((BASE + i)) $((BASE - 10))
  echo "127.0.0.1:$((BASE + i))" >>"$SERVERS"
done
run pop -Xmx64m -cp "$CP" stubs.PoPServer 43112 stubs/secrets.txt
run results -Xmx64m -cp "$CP" stubs.ResultsServer 43111 stubs/secrets.txt "$D/submitted.json"
"$JAVA_HOME/bin/java" "${JVM[@]}" -cp "$CP" stubs.Cluster await "$SERVERS" 90
echo "servers file: $SERVERS; logs and pids: $D/"
