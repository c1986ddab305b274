#!/usr/bin/python3
# Stand-in for TorrServer, written for this project: NOT the real TorrServer and no BitTorrent at
# all. It knows the torrents of stubs/catalogue.json by info-hash, lists their files and serves the
# small files in stubs/media/ in their place. It takes the bundled binary's arguments, so it can
# also be installed as libtorrserver.so (TorrServer.startEmbedded).
# Usage: python3 stubs/torrserver.py [-p PORT] [--ip IP] [-d DIR] [--catalogue FILE]
# (a copy installed elsewhere finds catalogue.json and media/ through the env var STUBS_DIR)
# (a symlink, e.g. libtorrserver.so -> stubs/torrserver.py, finds them next to its target).
# A torrent's files come WARMUP seconds after it is opened (&stat), so the app shows its buffering.
import argparse, json, os, re, sys, threading, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.environ.get("STUBS_DIR") or os.path.dirname(os.path.realpath(__file__))
VERSION = "stand-in-1.0"
DEFAULTS = {"CacheSize": 64 * 1024 * 1024, "PreloadCache": 50, "ReaderReadAHead": 95, "UseDisk": False,
            "TorrentsSavePath": "", "ConnectionsLimit": 25, "DownloadRateLimit": 0, "UploadRateLimit": 0,
            "EnableIPv6": False, "DisableTCP": False, "DisableUTP": False, "RetrackersMode": 1}
MEDIA = {"mkv": "sample.mkv", "mp4": "sample.mp4", "m4v": "sample.mp4", "mov": "sample.mp4", "avi": "sample.mp4",
         "srt": "sample.srt", "jpg": "poster-1.jpg"}
TYPES = {"mkv": "video/x-matroska", "mp4": "video/mp4", "srt": "application/x-subrip", "jpg": "image/jpeg"}
WARMUP = 1.0  # seconds from opening a torrent (&stat) to its first bytes, as TorrServer waits for pieces
LINK = re.compile(r"(?i)(?:btih:)?\b([0-9a-f]{40})\b")


class State:
    def __init__(self, args):
        with open(args.catalogue, encoding="utf-8") as f:
            cat = json.load(f)
        self.torrents = {}
        for t in cat["torrents"]:
            m = LINK.search(t.get("hash") or t.get("magnet") or "")
            if m:
                self.torrents[m.group(1).lower()] = t
        self.settings_file = os.path.join(args.d, "settings.json") if args.d else None
        self.settings = dict(DEFAULTS)
        if self.settings_file and os.path.isfile(self.settings_file):
            with open(self.settings_file, encoding="utf-8") as f:
                self.settings.update(json.load(f))
        self.active, self.lock = {}, threading.Lock()  # hash -> time first streamed
        self.opened = {}  # hash -> time of its last &stat

    def find(self, link):
        m = LINK.search(link or "")
        t = self.torrents.get(m.group(1).lower()) if m else None
        if t:
            with self.lock:
                self.active.setdefault(m.group(1).lower(), time.time())
        return (m.group(1).lower(), t) if t else (None, None)

    def stats(self, h):
        t, since = self.torrents[h], self.active[h]
        speed = 0.0 if t["seeds"] == 0 else 1_500_000.0 + 10_000 * min(t["seeds"], 100)
        preload = int(self.settings.get("CacheSize", 0) * self.settings.get("PreloadCache", 0) / 100)
        return {"hash": h, "title": t["name"], "stat": 3, "stat_string": "Torrent working",
                "download_speed": speed, "active_peers": min(t["seeds"] + t["peers"], 12),
                "total_peers": t["seeds"] + t["peers"], "connected_seeders": min(t["seeds"], 10),
                "preloaded_bytes": min(preload, int((time.time() - since) * speed)), "preload_size": preload,
                "torrent_size": sum(f["length"] for f in t["files"])}


class Handler(BaseHTTPRequestHandler):
    st: State = None

    def send(self, status, body, ctype="application/json; charset=utf-8", headers=(), head=False):
        if not isinstance(body, bytes):
            body = (json.dumps(body, ensure_ascii=False) if ctype.startswith("application/json") else body).encode()
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        for k, v in headers:
            self.send_header(k, v)
        self.end_headers()
        if not head:
            self.wfile.write(body)

    def fail(self, status, text):
        self.send(status, text + "\n", "text/plain; charset=utf-8")

    def do_GET(self, head=False):
        url = urlsplit(self.path)
        q = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        if url.path == "/echo":
            return self.send(200, VERSION, "text/plain; charset=utf-8", head=head)
        if url.path != "/stream":
            return self.fail(404, "not found")
        h, t = self.st.find(q.get("link"))
        if t is None:
            return self.fail(404, "torrent not found: " + q.get("link", ""))
        files = [{"id": i, "path": f["path"], "length": f["length"]} for i, f in enumerate(t["files"], 1)]
        if "stat" in q:
            self.st.opened[h] = time.time()
            return self.send(200, dict(self.st.stats(h), file_stats=files), head=head)
        if "play" not in q:
            return self.fail(400, "use &stat or &index=N&play")
        index = q.get("index", "")
        if not index.isdigit() or not 1 <= int(index) <= len(files):
            return self.fail(404, f"no file with index {index!r}")
        time.sleep(max(0.0, self.st.opened.get(h, 0) + WARMUP - time.time()))
        ext = files[int(index) - 1]["path"].rsplit(".", 1)[-1].lower()
        if ext in MEDIA:
            with open(os.path.join(HERE, "media", MEDIA[ext]), "rb") as f:
                data = f.read()
        else:  # no sample for this kind of file: a small generated stand-in
            data = (f"stand-in content for {files[int(index) - 1]['path']}\n" * 16).encode()
        ctype = TYPES.get(MEDIA.get(ext, "").rsplit(".", 1)[-1], "application/octet-stream")
        m = re.fullmatch(r"bytes=(\d*)-(\d*)", self.headers.get("Range", "").strip())
        if not m or m.groups() == ("", ""):
            return self.send(200, data, ctype, [("Accept-Ranges", "bytes")], head)
        a, b = m.groups()
        start, end = (int(a), min(int(b or len(data) - 1), len(data) - 1)) if a else (max(0, len(data) - int(b)), len(data) - 1)
        if start >= len(data) or start > end:
            return self.send(416, b"", ctype, [("Content-Range", f"bytes */{len(data)}")], head)
        self.send(206, data[start:end + 1], ctype,
                  [("Accept-Ranges", "bytes"), ("Content-Range", f"bytes {start}-{end}/{len(data)}")], head)

    def do_HEAD(self):
        self.do_GET(head=True)

    def do_POST(self):
        try:
            req = json.loads(self.rfile.read(int(self.headers.get("Content-Length") or 0)) or b"{}")
            action = req.get("action")
        except (ValueError, AttributeError):
            return self.fail(400, "body must be a JSON object")
        st = self.st
        if self.path == "/settings" and action == "get":
            return self.send(200, st.settings)
        if self.path == "/settings" and action == "set":
            if not isinstance(req.get("sets"), dict):
                return self.fail(400, "sets must be an object")
            with st.lock:
                st.settings.update(req["sets"])
                if st.settings_file:
                    with open(st.settings_file, "w", encoding="utf-8") as f:
                        json.dump(st.settings, f)
            return self.send(200, b"", "text/plain")
        if self.path == "/torrents" and action == "list":
            with st.lock:
                return self.send(200, [st.stats(h) for h in st.active])
        if self.path == "/torrents" and action in ("rem", "drop"):
            with st.lock:
                st.active.pop(str(req.get("hash", "")).lower(), None)
            return self.send(200, b"", "text/plain")
        self.fail(404 if self.path not in ("/settings", "/torrents") else 400, f"unsupported: {self.path} {action}")


def main():
    p = argparse.ArgumentParser(description="TorrServer stand-in (not the real TorrServer)")
    p.add_argument("-p", "--port", type=int, default=8090)
    p.add_argument("--ip", "-i", default="127.0.0.1")
    p.add_argument("-d", "--path", dest="d", help="data directory: settings.json is kept there")
    p.add_argument("--catalogue", default=os.path.join(HERE, "catalogue.json"))
    args, unknown = p.parse_known_args()  # the real binary takes more flags; ignore them
    if args.d:
        os.makedirs(args.d, exist_ok=True)
    Handler.st = State(args)
    server = ThreadingHTTPServer((args.ip, args.port), Handler)
    print(f"TorrServer stand-in {VERSION} on http://{args.ip}:{args.port}", file=sys.stderr, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
