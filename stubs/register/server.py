#!/usr/bin/env python3
"""Stand-in for the Bordlog register (licence and seat service) for local runs and tests.

It is NOT the register: it holds no accounts, seats or licences and binds nothing. Every call
(any method, any path, /v1/health included) is refused in the register's own error form,
HTTP 403 with {"error": "not_enterprise"}, so a PC pointed at it stays locked.

Start:  python3 stubs/register/server.py [port]      (listens on 127.0.0.1, port 8090 by default)
Point the program at it with -Dbordlog.registerUrl=http://127.0.0.1:8090
or the environment variable BORDLOG_REGISTER_URL=http://127.0.0.1:8090.
Python 3 standard library only.
"""
import json
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

STATUS = 403
BODY = json.dumps({"error": "not_enterprise"}).encode("utf-8")


class Refuse(BaseHTTPRequestHandler):
    def refuse(self):
        # Read and drop any request body so the client sees a clean answer.
        n = int(self.headers.get("Content-Length") or 0)
        if n:
            self.rfile.read(n)
        self.send_response(STATUS)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(BODY)))
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(BODY)

    do_GET = do_POST = do_PUT = do_DELETE = do_PATCH = do_HEAD = refuse


def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8090
    server = ThreadingHTTPServer(("127.0.0.1", port), Refuse)
    print(f"register stand-in: every call refused, http://127.0.0.1:{port}", flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
