#!/usr/bin/env bash
# Builds PinkerStinker, lays a Robocode home in target/robocode and starts the battle in
# battles/pinkerstinker.battle there. Arguments go on to Robocode: -nodisplay runs without a
# window and prints the results, -tps N sets the speed.
set -e
cd "$(dirname "$0")"
mvn -q -DskipTests package
cd target/robocode
exec java --add-opens java.base/sun.net.www.protocol.jar=ALL-UNNAMED --add-opens java.desktop/sun.awt=ALL-UNNAMED \
	-cp 'libs/*' robocode.Robocode -battle ../../battles/pinkerstinker.battle "$@"
