#!/usr/bin/env python3
"""Stand-in config-center server for the Klondike app's ConfigCenter.

Answers GET /cgi-bin/android/useslog?id=...&v=... (plain path, or the absolute
URL http://configcenter.example/cgi-bin/android/useslog?... that arrives when
the app talks to it as an HTTP proxy) with the bytes of a JSON config file,
each byte shifted by -43 mod 256 (the app adds 43 back before parsing). The
file is re-read on every request. Any other path gets 404.

Usage: python3 stubs/configcenter.py <config.json> [port]   (default 8765, 127.0.0.1)
"""
import os
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import urlsplit

CONFIG_PATH = "/cgi-bin/android/useslog"
SHIFT = 43


def encode(data):
    return bytes((b - SHIFT) % 256 for b in data)


def read_config(path):
    with open(path, "rb") as f:
        return f.read()


class Handler(BaseHTTPRequestHandler):
    config_file = None

    def do_GET(self):
        path = urlsplit(self.path).path or "/"
        if path != CONFIG_PATH:
            self.reply(404, b"not found\n", "text/plain")
            return
        try:
            data = read_config(self.config_file)
        except OSError as e:
            self.reply(500, ("cannot read config: %s\n" % e).encode(), "text/plain")
            return
        self.reply(200, encode(data), "application/octet-stream")

    def reply(self, code, body, content_type):
        self.send_response(code)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.send_header("Connection", "close")
        self.end_headers()
        self.wfile.write(body)
        self.close_connection = True

    def log_request(self, code="-", size="-"):
        print('%s "%s" %s' % (self.address_string(), self.requestline, code), flush=True)

    def log_message(self, format, *args):
        print("%s %s" % (self.address_string(), format % args), flush=True)


def main(argv):
    if len(argv) < 2 or len(argv) > 3:
        print("usage: %s <config.json> [port]" % argv[0], file=sys.stderr)
        return 1
    config_file = argv[1]
    port = int(argv[2]) if len(argv) == 3 else 8765
    if not os.path.isfile(config_file):
        print("error: cannot read %s" % config_file, file=sys.stderr)
        return 1
    Handler.config_file = config_file
    server = HTTPServer(("127.0.0.1", port), Handler)
    print("configcenter: serving %s on http://127.0.0.1:%d%s" % (config_file, port, CONFIG_PATH),
          flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()
    return 0


if __name__ == "__main__":
    sys.exit(main(sys.argv))
