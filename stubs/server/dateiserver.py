#!/usr/bin/env python3
"""Stand-in for the download hosts of the language packages (GitHub releases of sherpa-onnx,
Hugging Face, downloads.example), which these machines can't reach.

Serves the files of one folder over HTTP on 127.0.0.1, under their plain file names
(e.g. /silero_vad.onnx). Point the app at it with the setup's download source
(prefs "einrichtung", "quelle" = http://127.0.0.1:PORT); each package is then fetched
as <source>/<its file name>.

    python3 stubs/server/dateiserver.py FOLDER [PORT]     (port 8077 if not given)
"""
import functools
import http.server
import sys

ordner = sys.argv[1] if len(sys.argv) > 1 else "."
port = int(sys.argv[2]) if len(sys.argv) > 2 else 8077
handler = functools.partial(http.server.SimpleHTTPRequestHandler, directory=ordner)
with http.server.ThreadingHTTPServer(("127.0.0.1", port), handler) as server:
    print(f"Dateiserver: {ordner} auf http://127.0.0.1:{port}", flush=True)
    server.serve_forever()
