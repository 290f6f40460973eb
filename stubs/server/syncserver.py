#!/usr/bin/env python3
"""Stand-in for the desktop side of the app's sync (Sync.kt): POST /sync.

Keeps what devices send (islands and messages) in a JSON file and answers each device with what
it holds that the device didn't send: islands it lacks or holds in an older version, and messages
newer than the device's "seit". Authorization: Bearer <token>; any other token gets 401.
Start: python3 stubs/server/syncserver.py [PORT] [TOKEN] [FILE] (defaults 8765, a new random
token, sync-ablage.json); it prints the pairing code 127.0.0.1:PORT:TOKEN to enter in the app.
"""
import json, os, secrets, sys, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer


class Ablage:
    def __init__(self, datei):
        self.datei = datei
        self.daten = {'profil': 'Desktop', 'inseln': [], 'nachrichten': []}
        if os.path.exists(datei):
            with open(datei, encoding='utf-8') as f:
                self.daten = json.load(f)

    def abgleichen(self, anfrage):
        seit = anfrage.get('seit', 0)
        gesendet = {(n['insel'], n['figur'], n['rolle'], n['text'], n['zeit'])
                    for n in anfrage.get('nachrichten', [])}
        inseln = {i['id']: i for i in self.daten['inseln']}
        geraet = {i['id']: i for i in anfrage.get('inseln', [])}
        antwort_inseln = [i for i in inseln.values() if i['id'] not in geraet
                          or i.get('geaendert', 0) > geraet[i['id']].get('geaendert', 0)]
        antwort_nachrichten = [n for n in self.daten['nachrichten'] if n['zeit'] > seit
                               and (n['insel'], n['figur'], n['rolle'], n['text'], n['zeit']) not in gesendet]
        for i in geraet.values():
            if i['id'] not in inseln or i.get('geaendert', 0) > inseln[i['id']].get('geaendert', 0):
                inseln[i['id']] = i
        bekannt = {(n['insel'], n['figur'], n['rolle'], n['text'], n['zeit']) for n in self.daten['nachrichten']}
        self.daten['nachrichten'] += [n for n in anfrage.get('nachrichten', [])
                                      if (n['insel'], n['figur'], n['rolle'], n['text'], n['zeit']) not in bekannt]
        self.daten['inseln'] = list(inseln.values())
        with open(self.datei, 'w', encoding='utf-8') as f:
            json.dump(self.daten, f, ensure_ascii=False)
        return {'profil': self.daten['profil'], 'jetzt': int(time.time() * 1000),
                'inseln': antwort_inseln, 'nachrichten': antwort_nachrichten}


class Handler(BaseHTTPRequestHandler):
    token = ''
    ablage = None

    def antworten(self, code, body):
        daten = json.dumps(body, ensure_ascii=False).encode('utf-8')
        self.send_response(code)
        self.send_header('Content-Type', 'application/json; charset=utf-8')
        self.send_header('Content-Length', str(len(daten)))
        self.end_headers()
        self.wfile.write(daten)

    def do_POST(self):
        if self.path != '/sync':
            return self.antworten(404, {'fehler': 'unbekannt'})
        if self.headers.get('Authorization') != f'Bearer {self.token}':
            return self.antworten(401, {'fehler': 'anderes Profil'})
        laenge = int(self.headers.get('Content-Length', 0))
        try:
            anfrage = json.loads(self.rfile.read(laenge).decode('utf-8'))
        except ValueError:
            return self.antworten(400, {'fehler': 'kein JSON'})
        self.antworten(200, self.ablage.abgleichen(anfrage))


if __name__ == '__main__':
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
    Handler.token = sys.argv[2] if len(sys.argv) > 2 else secrets.token_hex(12)
    Handler.ablage = Ablage(sys.argv[3] if len(sys.argv) > 3 else 'sync-ablage.json')
    print(f'Kopplungscode: 127.0.0.1:{port}:{Handler.token}', flush=True)
    ThreadingHTTPServer(('127.0.0.1', port), Handler).serve_forever()
