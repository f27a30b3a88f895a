#!/usr/bin/env python3
"""Stands for the radio directory servers the app talks to, on 127.0.0.1 only.

- API-3 (RadioApiClient): TLS socket; a request is a 2-byte big-endian length + JSON, the reply is raw JSON, then
  the connection closes. method/id: 0/0 regions, 0/1 a region's channels, 0/10 country stats, 1/2 stream-down
  report, 1/9 radio play. Region -99 ("most listened") answers from the plays counted here.
- HTTP: /apis/1/country-code (CountryCodeTask), /stream/<id>.pcm (16-bit signed little-endian PCM, 44100 Hz, 2
  channels, a tone; ?seconds=N, default 60), /playlist/<id>.pls, /down/<id>.pcm (always 404), /logo/<id>.png and
  /status (plays and down reports counted so far, as JSON).

- HTTPS (--https-port, repeatable): the same paths over TLS with the API-3 certificate, for the clients that call
  https:// URLs (the country-code endpoint, the app messages, the promo card).
- App messages (MessageDownloader, port 39297): /all-messages-for-one-app?language_code=..&app_group_code_name=..
  answers the data file's app_messages of that app group, each in the language asked for (else English), as
  [{"str_id", "start_time", "end_time" (epoch s), "i18n": {"0": title, "1": body, "2".."4": buttons}}].
- Promo card (RemoteConfigClient): /remote-config/messages answers the data file's promo block
  ({"<lang>": {"<MessageKind>": text}}); /remote-config/track?event=show|click counts the event (in /status as
  promo_events); /promo/page is the page the card's button opens.

Usage: python3 stubs/server/radio_server.py [--port-file F] [--api3-port P] [--http-port P] [--https-port P ...]
                                            [--country CC] [--data FILE] [--exit-on-stdin-eof]
Ports default to 0 (free ports); the chosen ports are printed on stdout as one JSON line and written to the port
file. Python 3 standard library only.
"""
import argparse
import json
import math
import os
import re
import socketserver
import ssl
import struct
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs

HERE = os.path.dirname(os.path.abspath(__file__))
# The credentials RadioWebService.Api3Server names; the client sends them as "auth": "<user>:<password>".
API3_AUTH = "api3:API3_PASSWORD_PLACEHOLDER"
MOST_LISTENED = -99
RATE, CHANNELS = 44100, 2


class RadioData:
    """The data file's countries, regions and channels, and what the app has reported since the start."""

    def __init__(self, path, http_base):
        with open(path, encoding="utf-8") as f:
            data = json.load(f)
        self.detected_country = data["detected_country"]
        self.countries = {}  # country code -> list of (region id, name, [channel dicts])
        self.channels = {}  # channel id -> (country code, channel dict)
        for cc, regions in data["countries"].items():
            self.countries[cc.upper()] = []
            for region in regions:
                channels = []
                for item in region["channels"]:
                    channel = dict(data["channel_defaults"], **item)
                    channel["region_id"] = str(region["id"])
                    channel = json.loads(json.dumps(channel).replace("{http}", http_base)
                                         .replace("{id}", str(channel["id"])))
                    channels.append(channel)
                    self.channels[channel["id"]] = (cc.upper(), channel)
                self.countries[cc.upper()].append((region["id"], region["name"], channels))
        self.lock = threading.Lock()
        self.plays = {}  # channel id -> count
        self.down_reports = []
        self.requests = {}  # "method/id" -> count

    def _with_plays(self, channel):
        return dict(channel, listened_times=self.plays.get(channel["id"], 0))

    def _most_listened(self, cc):
        played = [c for (code, c) in self.channels.values() if code == cc and self.plays.get(c["id"], 0) > 0]
        played.sort(key=lambda c: (-self.plays[c["id"]], c["id"]))
        return played[:50]

    def regions(self, cc, include_special):
        with self.lock:
            result = [{"id": rid, "name": name, "radios": str(len(channels))}
                      for rid, name, channels in self.countries.get(cc, [])]
            most_listened = self._most_listened(cc)
            if include_special and most_listened:
                result.insert(0, {"id": MOST_LISTENED, "name": "", "radios": str(len(most_listened))})
            return {"data": result}

    def region_channels(self, cc, region_id):
        with self.lock:
            if region_id == MOST_LISTENED:
                return {"data": [self._with_plays(c) for c in self._most_listened(cc)]}
            for rid, _, channels in self.countries.get(cc, []):
                if rid == region_id:
                    return {"data": [self._with_plays(c) for c in channels]}
            return {"data": []}

    def country_stats(self):
        stats = [{"country-code": cc, "station-count": sum(len(ch) for _, _, ch in regions)}
                 for cc, regions in self.countries.items()]
        return sorted(stats, key=lambda s: (-s["station-count"], s["country-code"]))

    def count_play(self, radio_id):
        with self.lock:
            if radio_id in self.channels:
                self.plays[radio_id] = self.plays.get(radio_id, 0) + 1

    def report_down(self, request):
        with self.lock:
            self.down_reports.append({k: request.get(k) for k in ("country_code", "radio_id", "stream_id")})

    def status(self, country):
        with self.lock:
            return {"country": country, "plays": {str(k): v for k, v in sorted(self.plays.items())},
                    "down_reports": list(self.down_reports), "api3_requests": dict(self.requests)}


class MessagesAndPromo:
    """The app-messages server and the promo card's remote config, from the data file's app_messages and promo."""

    def __init__(self, path, http_base):
        with open(path, encoding="utf-8") as f:
            data = json.loads(f.read().replace("{http}", http_base))
        self.app_messages = data.get("app_messages", {})
        self.promo = data.get("promo", {})
        self.lock = threading.Lock()
        self.promo_events = {}  # "show"/"click" -> count

    def messages(self, query):
        params = parse_qs(query)
        language = params.get("language_code", ["en"])[0]
        result = []
        for item in self.app_messages.get(params.get("app_group_code_name", [""])[0], []):
            texts = item["i18n"].get(language) or item["i18n"].get("en") or next(iter(item["i18n"].values()))
            result.append(dict({k: item[k] for k in ("str_id", "start_time", "end_time")}, i18n=texts))
        return result

    def track(self, query):
        event = parse_qs(query).get("event", [""])[0]
        if event not in ("show", "click"):
            return False
        with self.lock:
            self.promo_events[event] = self.promo_events.get(event, 0) + 1
        return True

    def handle(self, handler, path, query):
        """Answers the paths of these two servers; False for any other path."""
        if path == "/all-messages-for-one-app":
            handler.reply(200, "application/json", json.dumps(self.messages(query)).encode())
        elif path == "/remote-config/messages":
            handler.reply(200, "application/json", json.dumps(self.promo).encode())
        elif path == "/remote-config/track":
            ok = self.track(query)
            handler.reply(200 if ok else 400, "text/plain", b"ok\n" if ok else b"unknown event\n")
        elif path == "/promo/page":
            handler.reply(200, "text/html", b"<html><body><h1>Promo</h1></body></html>")
        else:
            return False
        return True


class Api3Handler(socketserver.BaseRequestHandler):
    def handle(self):
        self.request.settimeout(10)
        try:
            conn = self.server.tls.wrap_socket(self.request, server_side=True)
        except (ssl.SSLError, OSError) as e:
            log("api3: handshake failed: %s" % e)
            return
        try:
            size = struct.unpack(">H", read_exactly(conn, 2))[0]
            request = json.loads(read_exactly(conn, size).decode("utf-8"))
            reply = self.answer(request)
            if reply is not None:
                conn.sendall(json.dumps(reply).encode("utf-8"))
            conn.unwrap()  # close_notify: the client reads the reply up to the end of the stream
        except ssl.SSLEOFError:
            pass  # the client closed without close_notify
        except (ssl.SSLError, OSError, ValueError, TypeError) as e:
            log("api3: %s" % e)
        finally:
            conn.close()

    def answer(self, request):
        data = self.server.data
        key = "%s/%s" % (request.get("method"), request.get("id"))
        if request.get("auth") != API3_AUTH:
            log("api3: %s refused: wrong auth" % key)
            return None
        with data.lock:
            data.requests[key] = data.requests.get(key, 0) + 1
        cc = str(request.get("country_code") or "").upper()
        if key == "0/0":
            return data.regions(cc, bool(request.get("include_special_regions")))
        if key == "0/1":
            return data.region_channels(cc, int(request.get("region_id", 0)))
        if key == "0/10":
            return data.country_stats()
        if key == "1/2":
            data.report_down(request)
        elif key == "1/9":
            data.count_play(int(request.get("radio_id", -1)))
        else:
            log("api3: unknown request %s" % key)
        return None


class Api3Server(socketserver.ThreadingTCPServer):
    daemon_threads = True
    allow_reuse_address = True


def read_exactly(conn, n):
    buf = b""
    while len(buf) < n:
        part = conn.recv(n - len(buf))
        if not part:
            raise ValueError("connection closed after %d of %d bytes" % (len(buf), n))
        buf += part
    return buf


class HttpHandler(BaseHTTPRequestHandler):
    def do_GET(self):
        path, _, query = self.path.partition("?")
        m = re.fullmatch(r"/(stream|playlist|logo|down)/(\d+)\.(pcm|pls|png)", path)
        if path == "/apis/1/country-code":
            self.reply(200, "text/plain", self.server.country.encode("ascii"))
        elif path == "/status":
            status = dict(self.server.data.status(self.server.country), promo_events=dict(self.server.extra.promo_events))
            self.reply(200, "application/json", json.dumps(status).encode())
        elif self.server.extra.handle(self, path, query):
            pass
        elif m and (m.group(1), m.group(3)) == ("stream", "pcm"):
            seconds = re.search(r"(?:^|&)seconds=(\d+)", query)
            self.stream(int(m.group(2)), min(int(seconds.group(1)), 3600) if seconds else 60)
        elif m and (m.group(1), m.group(3)) == ("playlist", "pls"):
            url = "%s/stream/%s.pcm" % (self.server.http_base, m.group(2))
            body = "[playlist]\nNumberOfEntries=1\nFile1=%s\nTitle1=Channel %s\nLength1=-1\nVersion=2\n" % (url, m.group(2))
            self.reply(200, "audio/x-scpls", body.encode())
        elif m and (m.group(1), m.group(3)) == ("logo", "png"):
            self.reply(200, "image/png", self.server.logo)
        else:
            self.reply(404, "text/plain", b"not found\n")

    def reply(self, code, content_type, body):
        self.send_response(code)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def stream(self, channel_id, seconds):
        """A tone of the channel's own pitch, sent a second ahead of playing speed."""
        frequency = 220 + 55 * (channel_id % 12)
        second = b"".join(struct.pack("<h", int(8000 * math.sin(2 * math.pi * frequency * i / RATE))) * CHANNELS
                          for i in range(RATE))
        self.send_response(200)
        self.send_header("Content-Type", "audio/pcm;rate=%d;channels=%d;bits=16;endian=little" % (RATE, CHANNELS))
        self.send_header("Content-Length", str(len(second) * seconds))
        self.end_headers()
        start = time.monotonic()
        try:
            for n in range(seconds):
                time.sleep(max(0.0, start + n - 1 - time.monotonic()))
                self.wfile.write(second)
        except OSError:
            pass  # the player went away

    def log_message(self, fmt, *args):
        log("http: " + fmt % args)


def log(message):
    print(message, file=sys.stderr, flush=True)


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--api3-port", type=int, default=0)
    parser.add_argument("--http-port", type=int, default=0)
    parser.add_argument("--https-port", type=int, action="append", default=[])
    parser.add_argument("--port-file")
    parser.add_argument("--country", help="what the country-code endpoint answers (default: the data file's)")
    parser.add_argument("--data", default=os.path.join(HERE, "radio_data.json"))
    parser.add_argument("--exit-on-stdin-eof", action="store_true", help="stop when stdin closes (the parent died)")
    args = parser.parse_args()

    http = ThreadingHTTPServer(("127.0.0.1", args.http_port), HttpHandler)
    http.http_base = "http://127.0.0.1:%d" % http.server_address[1]
    http.data = RadioData(args.data, http.http_base)
    http.country = (args.country or http.data.detected_country).upper()
    http.extra = MessagesAndPromo(args.data, http.http_base)
    with open(os.path.join(HERE, "logo.png"), "rb") as f:
        http.logo = f.read()

    api3 = Api3Server(("127.0.0.1", args.api3_port), Api3Handler)
    api3.data = http.data
    api3.tls = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    api3.tls.load_cert_chain(os.path.join(HERE, "server.crt"), os.path.join(HERE, "server.key"))
    api3.tls.num_tickets = 0  # a report's client closes at once; unread tickets would reset the connection

    for port in args.https_port:
        https = ThreadingHTTPServer(("127.0.0.1", port), HttpHandler)
        https.socket = api3.tls.wrap_socket(https.socket, server_side=True)
        for name in ("http_base", "data", "country", "logo", "extra"):
            setattr(https, name, getattr(http, name))
        threading.Thread(target=https.serve_forever, daemon=True).start()

    ports = {"api3_port": api3.server_address[1], "http_port": http.server_address[1], "http": http.http_base,
             "country": http.country}
    if args.port_file:
        with open(args.port_file + ".tmp", "w") as f:
            json.dump(ports, f)
        os.replace(args.port_file + ".tmp", args.port_file)
    print(json.dumps(ports), flush=True)

    threading.Thread(target=api3.serve_forever, daemon=True).start()
    if args.exit_on_stdin_eof:
        threading.Thread(target=lambda: (sys.stdin.read(), os._exit(0)), daemon=True).start()
    try:
        http.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
