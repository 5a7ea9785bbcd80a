#!/bin/sh
# Stand-in for the reload script of the SRS host, whose media server is not packaged for these
# machines. The agent runs it as "<path> srs" after each edit of the ingest config; the real one
# makes SRS re-read that config. This one only appends one line with its argument and the time to
# $SRS_RELOAD_LOG (default: srs-reload.log in the system temp folder), so a run can see each reload.
echo "reload $1 $(date '+%Y-%m-%d %H:%M:%S')" >> "${SRS_RELOAD_LOG:-${TMPDIR:-/tmp}/srs-reload.log}"
