#!/usr/bin/env python3
"""Stand-in for a SearXNG instance (the app's web search provider "searxng").

Answers SearXNG's JSON API, GET /search?q=...&format=json, with results[] of url, title and
content, found by really searching the text files (*.txt, *.md) of one folder: a document is a
hit when it holds words of the query; more matching words rank higher. GET /doc/<name> serves
the document itself. Start: python3 stubs/server/suchserver.py FOLDER [PORT] (default 8888),
then set the instance in the app's settings to http://127.0.0.1:PORT.
"""
import json, os, re, sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, unquote, urlparse


def woerter(text):
    return [w for w in re.findall(r'\w+', text.lower()) if len(w) > 2]


def suchen(ordner, frage, basis):
    gesucht = set(woerter(frage))
    treffer = []
    for name in sorted(os.listdir(ordner)):
        pfad = os.path.join(ordner, name)
        if not os.path.isfile(pfad) or not name.endswith(('.txt', '.md')):
            continue
        with open(pfad, encoding='utf-8', errors='replace') as f:
            text = f.read()
        zeilen = [z.strip() for z in text.splitlines() if z.strip()]
        titel = zeilen[0].lstrip('# ') if zeilen else name
        vorhanden = set(woerter(text))
        punkte = len(gesucht & vorhanden)
        if punkte == 0:
            continue
        # The excerpt is the line that holds the most of the query's words.
        auszug = max(zeilen, key=lambda z: len(gesucht & set(woerter(z))))
        treffer.append((punkte, {'url': f'{basis}/doc/{quote(name)}', 'title': titel,
                                 'content': auszug[:500], 'engine': 'ordner'}))
    treffer.sort(key=lambda t: -t[0])
    return [t[1] for t in treffer]


class Handler(BaseHTTPRequestHandler):
    ordner = '.'

    def antworten(self, code, typ, daten):
        self.send_response(code)
        self.send_header('Content-Type', typ)
        self.send_header('Content-Length', str(len(daten)))
        self.end_headers()
        self.wfile.write(daten)

    def do_GET(self):
        url = urlparse(self.path)
        if url.path == '/search':
            q = parse_qs(url.query)
            if q.get('format', [''])[0] != 'json':
                return self.antworten(403, 'text/plain', b'format not allowed')
            frage = q.get('q', [''])[0]
            basis = f'http://{self.headers.get("Host", "127.0.0.1")}'
            body = {'query': frage, 'results': suchen(self.ordner, frage, basis)}
            return self.antworten(200, 'application/json; charset=utf-8',
                                  json.dumps(body, ensure_ascii=False).encode('utf-8'))
        if url.path.startswith('/doc/'):
            name = os.path.basename(unquote(url.path[5:]))
            pfad = os.path.join(self.ordner, name)
            if os.path.isfile(pfad):
                with open(pfad, 'rb') as f:
                    return self.antworten(200, 'text/plain; charset=utf-8', f.read())
        self.antworten(404, 'text/plain', b'not found')


if __name__ == '__main__':
    Handler.ordner = sys.argv[1] if len(sys.argv) > 1 else '.'
    port = int(sys.argv[2]) if len(sys.argv) > 2 else 8888
    print(f'SearXNG stand-in on http://127.0.0.1:{port} over {Handler.ordner}', flush=True)
    ThreadingHTTPServer(('127.0.0.1', port), Handler).serve_forever()
