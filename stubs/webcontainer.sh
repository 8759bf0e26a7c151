#!/bin/sh
# Stand-in for the web containers' admin commands (Web Server 6/7 and Application Server 7,
# which can't run here): it does to a folder of this machine what the container would do to
# its web applications. iwadmin's sample configs (009_iwadmin/config) call it.
#   webcontainer.sh generate WAR DIR             pack DIR into WAR
#   webcontainer.sh deploy WAR WEBAPPS [PWFILE]  copy WAR into WEBAPPS
#   webcontainer.sh undeploy APP WEBAPPS [PWFILE] remove WEBAPPS/APP.war
#   webcontainer.sh config WEBAPPS PWFILE        apply the configuration (nothing to do here)
# PWFILE, the admin password file iwadmin writes, must hold a NAME=password line.
set -e
checkpw() {
    [ -z "$1" ] && return 0
    grep -q '^[A-Za-z_]*=.' "$1" || { echo "webcontainer: no admin password in $1" >&2; exit 2; }
}
case "$1" in
    generate) jar -cf "$2" -C "$3" . ;;
    deploy)   checkpw "$4"; mkdir -p "$3"; cp "$2" "$3/"; echo "deployed $(basename "$2") to $3" ;;
    undeploy) checkpw "$4"; [ -f "$3/$2.war" ] || { echo "webcontainer: $2 is not deployed in $3" >&2; exit 1; }
              rm "$3/$2.war"; echo "undeployed $2 from $3" ;;
    config)   checkpw "$3"; echo "configuration of $2 applied" ;;
    *)        echo "usage: webcontainer.sh generate|deploy|undeploy|config ..." >&2; exit 2 ;;
esac
