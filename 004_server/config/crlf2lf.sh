#!/bin/sh
# A sample external document converter (iim_server.conversion.external.command), run as
#   sh 004_server/config/crlf2lf.sh %i %o %c
# on each document: a file sent in-band through the BatchByteStreamFilter, or a message part
# that is not text. A document with Windows line ends (CR LF) gets Unix ones: the converted file
# is written to OUT and the exit status is -1 (255), which tells the server to send OUT on.
# Status 0 leaves the document as it is; any other status refuses it.
in=$1 out=$2
if grep -q "$(printf '\r')" "$in"; then
    tr -d '\r' < "$in" > "$out" || exit 1
    exit 255
fi
exit 0
