#!/bin/sh
# A sample external document converter (iim_server.conversion.external.command), run as
#   sh 004_server/config/crlf2lf.sh %i %o %c
# on each document: a file sent in-band through the BatchByteStreamFilter, or a message part
# that is not text. The exit status tells the server what to do with it: -1 (255 here) sends
# the output file on in its place, 0 leaves it as it is, anything else refuses it.
# A program (an ELF executable) is refused; a document with Windows line ends (CR LF) gets
# Unix ones; anything else stays as it is.
in=$1 out=$2
if [ "$(head -c 4 "$in")" = "$(printf '\177ELF')" ]; then
    exit 1
fi
if grep -q "$(printf '\r')" "$in"; then
    tr -d '\r' < "$in" > "$out" || exit 1
    exit 255
fi
exit 0
