#!/usr/bin/env python3
"""Stand-in for the SDK's update server, which can't be had here.

A small HTTP server on 127.0.0.1 that answers the endpoints of app.update.UpdateService
(POST v1/update, POST v1/config) and serves the files it describes, with HTTP ranges.
Every answer is computed from the data file it is given (JSON, see data/app.json) and the files
that sit beside it: sizes and SHA-1 hashes are read from the files, download URLs point back at
this server ("wrongHash": [names] in the data reports a wrong SHA-1 for those files). A request
with a missing or unknown X-App-Token header gets 401.

    python3 stubs/server/update_server.py DATA_FILE [--port N] [--port-file PATH]

--port 0 (the default) takes a free port; the chosen one is printed and written to --port-file.
"""
import argparse
import hashlib
import json
import os
import re
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer


def file_info(folder, name, base_url):
    path = os.path.join(folder, name)
    sha1 = hashlib.sha1()
    with open(path, "rb") as f:
        for chunk in iter(lambda: f.read(65536), b""):
            sha1.update(chunk)
    return {"name": name, "size": os.path.getsize(path), "hash": sha1.hexdigest(),
            "urls": [base_url + "files/" + name]}


def update_answer(data, folder, base_url):
    apk = file_info(folder, data["apk"], base_url)
    obb = [file_info(folder, n, base_url) for n in data.get("obbFiles", [])]
    extra = [file_info(folder, n, base_url) for n in data.get("appFiles", [])]
    diffs = []
    for diff in data.get("patches", []):
        info = file_info(folder, diff["file"], base_url)
        info["versionCode"] = diff["fromVersionCode"]
        diffs.append(info)
    for info in [apk] + obb + extra + diffs:
        if info["name"] in data.get("wrongHash", []):
            info["hash"] = "0" * 40
    return {
        "name": data["name"],
        "description": data.get("description", ""),
        "releaseNotes": data.get("releaseNotes", []),
        "versionCode": data["versionCode"],
        "versionName": data["versionName"],
        "updateType": data.get("updateType", "FLEXIBLE"),
        "downloadInfo": {
            "urls": apk["urls"], "size": apk["size"], "hash": apk["hash"],
            "obbFiles": obb or None, "appFiles": extra or None, "packageDiffs": diffs or None,
        },
    }


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, fmt, *args):
        sys.stderr.write("update-server: " + fmt % args + "\n")

    def send_json(self, status, body):
        payload = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(payload)))
        self.end_headers()
        self.wfile.write(payload)

    def do_POST(self):
        length = int(self.headers.get("Content-Length") or 0)
        request = json.loads(self.rfile.read(length) or b"{}")
        server = self.server
        with open(server.data_file) as f:
            data = json.load(f)
        server.requests.append(request)
        token = self.headers.get("X-App-Token")
        if not token or token != data["appToken"]:
            return self.send_json(401, {"error": "missing or unknown app token"})
        if data.get("failWith"):
            return self.send_json(int(data["failWith"]), {"error": "server failure"})
        base_url = "http://127.0.0.1:%d/" % server.server_port
        if self.path.endswith("/v1/update"):
            return self.send_json(200, update_answer(data, server.folder, base_url))
        if self.path.endswith("/v1/config"):
            return self.send_json(200, {"shareLink": data["shareLink"]})
        self.send_json(404, {"error": "no such endpoint"})

    def do_HEAD(self):
        self.send_file(head=True)

    def do_GET(self):
        if self.path.endswith("/requests"):
            return self.send_json(200, self.server.requests)
        self.send_file(head=False)

    def send_file(self, head):
        name = os.path.basename(self.path.split("?")[0])
        path = os.path.join(self.server.folder, name)
        if not self.path.split("?")[0].endswith("/files/" + name) or not os.path.isfile(path):
            return self.send_json(404, {"error": "no such file"})
        size = os.path.getsize(path)
        start, end, status = 0, size - 1, 200
        match = re.match(r"bytes=(\d*)-(\d*)$", self.headers.get("Range") or "")
        if match and size > 0:
            if match.group(1):
                start = int(match.group(1))
                end = min(int(match.group(2)), size - 1) if match.group(2) else size - 1
            else:
                start = max(0, size - int(match.group(2)))
            if start > end:
                self.send_response(416)
                self.send_header("Content-Range", "bytes */%d" % size)
                self.send_header("Content-Length", "0")
                return self.end_headers()
            status = 206
        self.send_response(status)
        self.send_header("Content-Type", "application/octet-stream")
        self.send_header("Accept-Ranges", "bytes")
        self.send_header("Content-Length", str(end - start + 1))
        if status == 206:
            self.send_header("Content-Range", "bytes %d-%d/%d" % (start, end, size))
        self.end_headers()
        if head:
            return
        with open(path, "rb") as f:
            f.seek(start)
            left = end - start + 1
            while left > 0:
                chunk = f.read(min(65536, left))
                if not chunk:
                    break
                self.wfile.write(chunk)
                left -= len(chunk)


def main():
    parser = argparse.ArgumentParser(description="Stand-in update server")
    parser.add_argument("data_file")
    parser.add_argument("--port", type=int, default=0)
    parser.add_argument("--port-file")
    args = parser.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.data_file = os.path.abspath(args.data_file)
    server.folder = os.path.dirname(server.data_file)
    server.requests = []
    port = server.server_port
    if args.port_file:
        with open(args.port_file + ".tmp", "w") as f:
            f.write(str(port))
        os.replace(args.port_file + ".tmp", args.port_file)
    print("update server listening on http://127.0.0.1:%d/" % port, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
