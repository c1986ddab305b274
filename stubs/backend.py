#!/usr/bin/env python3
# Stand-in for the app's backend, written for this project: NOT the real service. It answers the
# calls of data/Api.kt and data/Reports.kt from the invented catalogue in stubs/catalogue.json.
# Usage: python3 stubs/backend.py PORT [--catalogue FILE] [--reports FILE] [--version-code N]
#        [--force] [--page-size N]      (env STUB_VERSION_CODE works like --version-code)
import argparse, json, math, os, sys, threading, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit, unquote

HERE = os.path.dirname(os.path.abspath(__file__))
BRIEF = ("id", "type", "title", "originalTitle", "year", "rating", "overview", "poster", "backdrop",
         "genres", "runtime", "seasons")
SECTIONS = {"home": lambda t: True, "movies": lambda t: t["type"] == "movie" and not cartoon(t),
            "series": lambda t: t["type"] == "tv" and not cartoon(t), "cartoons": lambda t: cartoon(t)}
SECTION_TITLES = {"movies": "Фильмы", "series": "Сериалы", "cartoons": "Мультфильмы"}
ORDERS = {"popular": lambda t: -t["popularity"], "rating": lambda t: -(t["rating"] or 0),
          "year": lambda t: (-(t["year"] or 0), -t["popularity"])}
TORRENT_KEYS = ("tracker", "trackerName", "id", "name", "size", "sizeBytes", "seeds", "peers", "date",
                "category", "hash", "quality")


class Fail(Exception):
    def __init__(self, status, message):
        super().__init__(message)
        self.status = status


def cartoon(t):
    return "мультфильм" in t["genres"]


def norm(s):
    return (s or "").casefold().replace("ё", "е")


def num(q, key, default=None, low=None):
    v = q.get(key, "").strip()
    if not v:
        return default
    if not v.lstrip("-").isdigit():
        raise Fail(400, f"параметр {key} должен быть числом: {v!r}")
    if low is not None and int(v) < low:
        raise Fail(400, f"параметр {key} должен быть не меньше {low}")
    return int(v)


class Backend:
    def __init__(self, args):
        with open(args.catalogue, encoding="utf-8") as f:
            self.cat = json.load(f)
        self.titles = {t["id"]: t for t in self.cat["titles"]}
        self.genres = {g["id"]: g["name"] for g in self.cat["genres"]}
        self.countries = {c["id"]: c["name"] for c in self.cat["countries"]}
        cfg = self.cat.get("config", {})
        env = os.environ.get("STUB_VERSION_CODE")
        self.version_code = args.version_code or (int(env) if env else cfg.get("versionCode", 40))
        self.version = {"versionCode": self.version_code, "versionName": cfg.get("versionName", "0.1.40"),
                        "changelog": cfg.get("changelog", ""), "force": args.force or cfg.get("force", False)}
        if self.version_code != cfg.get("versionCode", 40):
            self.version["versionName"] = f"0.1.{self.version_code}"
        self.page_size = args.page_size or cfg.get("pageSize", 20)
        self.reports, self.reports_file, self.lock = [], args.reports, threading.Lock()

    def brief(self, t, base):
        out = {k: t.get(k) for k in BRIEF}
        for k in ("poster", "backdrop"):  # local paths become URLs on this server
            if out[k] and out[k].startswith("/"):
                out[k] = base + out[k]
        return out

    def full(self, t, base):
        out = self.brief(t, base)
        out["director"], out["trailer"] = t.get("director", []), t.get("trailer")
        out["cast"] = [dict(p, photo=base + p["photo"] if (p.get("photo") or "").startswith("/") else p.get("photo"))
                       for p in t.get("cast", [])]
        out["similar"] = [self.brief(self.titles[i], base) for i in t.get("similar", []) if i in self.titles]
        return out

    def ranked(self, pick, order="popular", limit=None):
        items = sorted((t for t in self.cat["titles"] if pick(t)), key=ORDERS[order])
        return items[:limit] if limit else items

    def section(self, name):
        if name not in SECTIONS:
            raise Fail(404, f"нет такого раздела: {name}")
        inside = SECTIONS[name]
        rows = [("Популярное", self.ranked(inside, limit=12)), ("Новинки", self.ranked(inside, "year", 12)),
                ("Высокий рейтинг", self.ranked(lambda t: inside(t) and (t["rating"] or 0) >= 7.5, "rating"))]
        if name == "home":
            rows += [(SECTION_TITLES[s], self.ranked(SECTIONS[s], limit=12)) for s in ("movies", "series", "cartoons")]
        else:
            for g in self.genres.values():
                found = self.ranked(lambda t: inside(t) and g in t["genres"])
                if len(found) >= 3 and g != "мультфильм":
                    rows.append((g.capitalize(), found))
        return [(title, items) for title, items in rows if items]

    def discover(self, q):
        section, order = q.get("section", ""), q.get("order", "popular") or "popular"
        if section not in SECTIONS:
            raise Fail(400, f"неизвестный раздел: {section!r}")
        if order not in ORDERS:
            raise Fail(400, f"неизвестная сортировка: {order!r}")
        page, genre, country = num(q, "page", 1, 1), num(q, "genre"), num(q, "country")
        y_from, y_to = num(q, "yearFrom"), num(q, "yearTo")
        if genre is not None and genre not in self.genres:
            raise Fail(400, f"нет жанра с id {genre}")
        if country is not None and country not in self.countries:
            raise Fail(400, f"нет страны с id {country}")

        def ok(t):
            y = t["year"] or 0
            return (SECTIONS[section](t) and (genre is None or self.genres[genre] in t["genres"])
                    and (country is None or self.countries[country] in t["countries"])
                    and (y_from is None or y >= y_from) and (y_to is None or y <= y_to))
        items = self.ranked(ok, order)
        size = self.page_size
        return items[(page - 1) * size: page * size], math.ceil(len(items) / size)

    def torrents(self, q):
        title, original = norm(q.get("title")).strip(), norm(q.get("original")).strip()
        if not title and not original:
            raise Fail(400, "нужен параметр title")
        year = num(q, "year")
        found = [t for t in self.cat["torrents"]
                 if any(n and n in norm(t["name"]) for n in (title, original))
                 and (year is None or str(year) in t["name"])]
        found.sort(key=lambda t: -t["seeds"])
        return [{k: t.get(k) for k in TORRENT_KEYS} for t in found]

    def magnet(self, q):
        tracker, tid = q.get("tracker", ""), q.get("id", "")
        if not tracker or not tid:
            raise Fail(400, "нужны параметры tracker и id")
        for t in self.cat["torrents"]:
            if t["tracker"] == tracker and t["id"] == tid:
                if t.get("hash"):
                    return {"hash": t["hash"], "magnet": f"magnet:?xt=urn:btih:{t['hash']}"}
                return {"hash": None, "magnet": t["magnet"]}
        raise Fail(404, f"раздача {tracker}/{tid} не найдена")

    def report(self, body):
        try:
            data = json.loads(body.decode("utf-8"))
        except (UnicodeDecodeError, ValueError):
            raise Fail(400, "тело отчёта — не JSON")
        if not isinstance(data, dict):
            raise Fail(400, "отчёт должен быть JSON-объектом")
        data["received"] = time.strftime("%Y-%m-%dT%H:%M:%S")
        with self.lock:
            self.reports.append(data)
            if self.reports_file:
                with open(self.reports_file, "a", encoding="utf-8") as f:
                    f.write(json.dumps(data, ensure_ascii=False) + "\n")
        return {"ok": True, "count": len(self.reports)}


class Handler(BaseHTTPRequestHandler):
    app: Backend = None

    def send(self, status, body, ctype="application/json; charset=utf-8"):
        if not isinstance(body, bytes):
            body = json.dumps(body, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def handle_any(self, method):
        url = urlsplit(self.path)
        path, q = unquote(url.path), {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        base = "http://" + self.headers.get("Host", f"127.0.0.1:{self.server.server_port}")
        app = self.app
        try:
            if method == "POST":
                if path != "/api/report":
                    raise Fail(405 if path.startswith("/api/") else 404, f"POST {path} не поддерживается")
                body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
                return self.send(200, app.report(body))
            parts = path.strip("/").split("/")
            if path == "/api/trending":
                return self.send(200, {"items": [app.brief(t, base) for t in app.ranked(lambda t: True, limit=10)]})
            if len(parts) == 3 and parts[:2] == ["api", "section"]:
                rows = app.section(parts[2])
                return self.send(200, {"rows": [{"title": n, "items": [app.brief(t, base) for t in items]} for n, items in rows]})
            if path == "/api/search":
                words = norm(q.get("q")).strip()
                if not words:
                    raise Fail(400, "пустой поисковый запрос")
                found = app.ranked(lambda t: words in norm(t["title"]) or words in norm(t["originalTitle"]))
                return self.send(200, {"items": [app.brief(t, base) for t in found]})
            if len(parts) == 4 and parts[:2] == ["api", "title"]:
                if not parts[3].isdigit():
                    raise Fail(400, f"id должен быть числом: {parts[3]!r}")
                t = app.titles.get(int(parts[3]))
                if t is None or t["type"] != parts[2]:
                    raise Fail(404, f"тайтл {parts[2]}/{parts[3]} не найден")
                return self.send(200, app.full(t, base))
            if path == "/api/torrents":
                return self.send(200, {"items": app.torrents(q)})
            if path == "/api/magnet":
                return self.send(200, app.magnet(q))
            if path == "/api/filters":
                return self.send(200, {"genres": app.cat["genres"], "countries": app.cat["countries"]})
            if path == "/api/discover":
                items, pages = app.discover(q)
                return self.send(200, {"items": [app.brief(t, base) for t in items], "pages": pages})
            if path in ("/api/about", "/api/promo"):
                return self.send(200, app.cat[parts[1]])
            if path == "/version.json":
                return self.send(200, dict(app.version, url=base + "/update.apk"))
            if path == "/api/reports":
                with app.lock:
                    return self.send(200, {"items": list(app.reports)})
            if path == "/update.apk" or (len(parts) == 2 and parts[0] == "media" and "/" not in parts[1]):
                file = os.path.join(HERE, "update.apk") if path == "/update.apk" else os.path.join(HERE, "media", parts[1])
                if os.path.isfile(file):
                    with open(file, "rb") as f:
                        ctype = "application/vnd.android.package-archive" if file.endswith(".apk") else "image/jpeg"
                        return self.send(200, f.read(), ctype)
            if method == "GET" and path == "/api/report":
                raise Fail(405, "отчёты принимаются только POST-запросом")
            raise Fail(404, f"неизвестный адрес: {path}")
        except Fail as e:
            self.send(e.status, {"error": str(e)})

    def do_GET(self):
        self.handle_any("GET")

    def do_POST(self):
        self.handle_any("POST")


def main():
    p = argparse.ArgumentParser(description="Stand-in backend for the app (not the real service)")
    p.add_argument("port", type=int)
    p.add_argument("--catalogue", default=os.path.join(HERE, "catalogue.json"))
    p.add_argument("--reports", help="append every received report as one JSON line to this file")
    p.add_argument("--version-code", type=int, help="versionCode offered by /version.json")
    p.add_argument("--force", action="store_true", help="mark the offered update as forced")
    p.add_argument("--page-size", type=int, help="discover page size (default from the catalogue, 20)")
    args = p.parse_args()
    Handler.app = Backend(args)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print(f"stand-in backend on http://127.0.0.1:{args.port} (versionCode {Handler.app.version_code})", file=sys.stderr, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
