#!/usr/bin/env python3
# Stand-in for the agent service the app talks to (accounts, a streaming agent, media jobs, memory,
# skills, the user's PC under remote control, updates, speech-to-text, voice-call tokens). The real
# service can't be had here, so this one plays it: Python 3 standard library only, all state kept
# in memory, every answer computed from the request (no canned replies).
#
#   python3 stubs/server.py --port 8787        (listens on 127.0.0.1; default port 8787)
#
# What a chat message does (case-insensitive, English or French):
#   - a creation verb + image/video/song/document ("draw an image of a fox", "écris un rapport sur…")
#     starts a media job: pending at first, succeeded JOB_SECONDS later ("#fail" in it: refunded);
#   - "plan" sends a plan card, "choose"/"option(s)"/"choix" a choices card (" or "/" ou " splits them);
#   - "remember that …" / "retiens que …" stores a memory entry; "create a skill called …" a skill;
#   - "/pc" binds the conversation to the user's PC, "/pc unbind" unbinds it,
#     "/pc offline" and "/pc online" switch the PC.
# New accounts get START_BALANCE credits; a run costs the model's price plus its tool's price.
# Also here: GET /auth/google (stand-in Google sign-in: redirects at once with a token and the app's
# state), GET /dashboard (HTML account page), GET /rtc/validate?token= (checks a voice-call token for the
# voice stand-in), and POST /api/app/stt, which "hears" a text upload as its text and audio as its length.
import argparse
import hashlib
import html
import io
import itertools
import json
import mimetypes
import random
import re
import secrets
import struct
import threading
import time
import wave
import zipfile
import zlib
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path
from urllib.parse import parse_qs, quote, urlparse

START_BALANCE = 20.0      # credits a new account gets
JOB_SECONDS = 4           # a media job settles this long after it starts
PERMISSION_WAIT = 300     # seconds a PC permission request waits for the phone
APK_CODE, APK_NAME = 20, "1.20.0"
MODELS = [
    {"id": "minimax-m3.1-flash", "name": "MiniMax M3.1 Flash", "desc_fr": "Rapide et économique",
     "desc_en": "Fast and cheap", "tier": 0, "vision": False, "usable": True, "cost": 0.2},
    {"id": "solvolix-pro", "name": "Solvolix Pro", "desc_fr": "Plus soigné, voit les images",
     "desc_en": "More careful, sees images", "tier": 1, "vision": True, "usable": True, "cost": 1.0},
    {"id": "deep-reasoner", "name": "Deep Reasoner", "desc_fr": "Réservé à l'offre Pro",
     "desc_en": "Pro plan only", "tier": 2, "vision": True, "usable": False, "cost": 4.0},
]
# kind -> tool name, credits, media model, format
TOOLS = {"image": ("generate_image", 2.0, "pixel-lite", "png"),
         "video": ("generate_video", 5.0, "clip-mini", "mp4"),
         "music": ("generate_music", 3.0, "tune-small", "wav"),
         "document": ("write_document", 1.0, "doc-writer", "md")}
CATALOGUE = json.loads(Path(__file__).with_name("skills.json").read_text(encoding="utf-8"))

LOCK = threading.RLock()
DB = {k: {} for k in ("users", "tokens", "convs", "jobs", "files", "memory", "devices", "perms",
                      "voice", "skills")}
_ids = itertools.count(1)

def nid():
    return next(_ids)

def now():
    return datetime.now(timezone.utc).isoformat(timespec="seconds")

def clean(d):
    """Drops None values: the app's non-null fields must never be sent as null."""
    return {k: v for k, v in d.items() if v is not None}

def T(u, fr, en):
    return en if u["lang"] == "en" else fr

def size_str(n):
    return f"{n} B" if n < 1024 else f"{n / 1024:.1f} KB" if n < 1 << 20 else f"{n / (1 << 20):.1f} MB"

class ApiError(Exception):
    def __init__(self, code, msg):
        super().__init__(msg)
        self.code = code

# ── accounts ──
EMAIL = re.compile(r"[^@\s]+@[^@\s]+\.[^@\s]+")

def pw_hash(pw, salt):
    return hashlib.pbkdf2_hmac("sha256", pw.encode(), salt, 20000)

def find_user(email):
    return next((u for u in DB["users"].values() if u["email"] == email), None)

def new_user(email, name=None, lang="fr", pw=None):
    salt = secrets.token_bytes(8)
    u = {"id": nid(), "email": email, "name": name, "lang": lang if lang in ("fr", "en") else "fr",
         "salt": salt, "pw": pw_hash(pw, salt) if pw else None, "balance": START_BALANCE,
         "credits_used": 0.0, "created_at": now()}
    DB["users"][u["id"]] = u
    tag = re.sub(r"[^A-Z0-9]", "", email.split("@")[0].upper())[:8] or "PC"
    d = {"id": nid(), "user": u["id"], "name": f"DESKTOP-{tag}", "kind": "pc", "online": True,
         "last_seen": now(), "remote_enabled": False}
    DB["devices"][d["id"]] = d
    return u

def user_json(u):
    return clean({"id": u["id"], "email": u["email"], "name": u["name"], "lang": u["lang"],
                  "is_admin": False, "balance": round(u["balance"], 2)})

def issue_token(u):
    t = secrets.token_urlsafe(24)
    DB["tokens"][t] = u["id"]
    return t

def google_user(email):
    with LOCK:
        return find_user(email) or new_user(email, email.split("@")[0].replace(".", " ").title())

def user_pc(u):
    return next(d for d in DB["devices"].values() if d["user"] == u["id"])

# ── generated media (tiny real files, derived from the prompt) ──
def make_png(seed, w=160, h=160):
    r = random.Random(seed)
    c1, c2 = [[r.randrange(256) for _ in range(3)] for _ in range(2)]
    cell = r.choice([10, 16, 20, 32])
    raw = bytearray()
    for y in range(h):
        raw.append(0)
        for x in range(w):
            t = (x + y) / (w + h - 2)
            lift = 40 if (x // cell + y // cell) % 2 else 0
            raw += bytes(min(255, int(a + (b - a) * t) + lift) for a, b in zip(c1, c2))

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(bytes(raw), 9)) + chunk(b"IEND", b""))

def make_wav(prompt, rate=8000):
    """One short note per letter of the prompt (up to 16), as 16-bit mono PCM."""
    notes = [220 * 2 ** ((ord(c.lower()) % 24) / 12) for c in prompt if c.isalpha()][:16] or [440]
    frames = bytearray()
    for f in notes:
        n = rate // 5
        for i in range(n):
            env = min(1, i / 200, (n - i) / 200)
            frames += struct.pack("<h", int(9000 * env * ((i * f / rate) % 1 < 0.5 and 1 or -1)))
    buf = io.BytesIO()
    with wave.open(buf, "wb") as w:
        w.setparams((1, 2, rate, 0, "NONE", "not compressed"))
        w.writeframes(bytes(frames))
    return buf.getvalue()

def make_video(prompt):
    # Not a playable film: an MP4 'ftyp' header followed by a 'free' box holding the prompt.
    text = prompt.encode()
    return (struct.pack(">I", 24) + b"ftypisom" + struct.pack(">I", 512) + b"isommp42"
            + struct.pack(">I", 8 + len(text)) + b"free" + text)

def make_document(u, title, prompt):
    words = [w for w in re.findall(r"\w{4,}", prompt.lower()) if w not in STOP]
    points = "\n".join(f"- **{w}**" for w in dict.fromkeys(words)) or "- " + prompt
    return (f"# {title}\n\n_{T(u, 'Rédigé le', 'Written on')} {now()[:10]}_\n\n"
            f"## {T(u, 'Demande', 'Request')}\n\n> {prompt}\n\n"
            f"## {T(u, 'Points clés', 'Key points')}\n\n{points}\n\n"
            f"## {T(u, 'Longueur', 'Length')}\n\n{len(prompt.split())} "
            f"{T(u, 'mots dans la demande.', 'words in the request.')}\n").encode()

def finish_job(jid):
    with LOCK:
        j = DB["jobs"][jid]
        u = DB["users"][j["user"]]
        if j["fail"]:
            j["status"] = "refunded"
            u["balance"] += j["credits_charged"]
            u["credits_used"] -= j["credits_charged"]
            return
        make = {"image": make_png, "music": make_wav, "video": make_video}.get(j["kind"])
        j["data"] = make(j["prompt"]) if make else make_document(u, j["title"], j["prompt"])
        if j["kind"] == "document":
            j["file"] = f"doc{jid}-{re.sub(r'[^a-z0-9]+', '-', j['title'].lower()).strip('-')[:40]}.md"
            DB["files"][j["file"]] = {"user": u["id"], "name": j["file"], "ctype": "text/markdown; charset=utf-8",
                                      "data": j["data"]}
        j["status"] = "succeeded"

def start_job(u, kind, prompt, title):
    tool, credits, model, fmt = TOOLS[kind]
    j = {"id": nid(), "user": u["id"], "kind": kind, "model": model, "status": "pending", "prompt": prompt,
         "title": title, "format": fmt, "credits_charged": credits, "created_at": now(),
         "fail": "#fail" in prompt.lower()}
    DB["jobs"][j["id"]] = j
    t = threading.Timer(JOB_SECONDS, finish_job, [j["id"]])
    t.daemon = True
    t.start()
    return j

def job_json(j):
    return clean({k: j[k] for k in ("id", "kind", "model", "status", "credits_charged", "created_at")})

def media_url(j):
    return f"/api/app/file/{j['file']}" if j["kind"] == "document" else f"/api/app/media/{j['id']}"

def art_json(a):
    """An artifact as stored, with its job's current status (and url once it succeeded)."""
    out = dict(a)
    j = DB["jobs"].get(a.get("job_id"))
    if j:
        out["status"] = j["status"]
        if j["status"] == "succeeded":
            out["url"] = media_url(j)
    return clean(out)

# ── reading uploads ──
def image_dims(b):
    if b[:8] == b"\x89PNG\r\n\x1a\n":
        return struct.unpack(">II", b[16:24])
    if b[:2] == b"\xff\xd8":
        i = 2
        while i + 9 < len(b) and b[i] == 0xFF:
            m, ln = b[i + 1], struct.unpack(">H", b[i + 2:i + 4])[0]
            if 0xC0 <= m <= 0xCF and m not in (0xC4, 0xC8, 0xCC):
                h, w = struct.unpack(">HH", b[i + 5:i + 9])
                return w, h
            i += 2 + ln
    return None

def text_of(data):
    """The text of a text document; for other files, their printable runs (like `strings`)."""
    try:
        return data.decode("utf-8")
    except UnicodeDecodeError:
        return "\n".join(s.decode("latin-1") for s in re.findall(rb"[\x20-\x7e]{4,}", data))[:20000]

def audio_seconds(b):
    try:
        if b[:4] == b"RIFF" and b[8:12] == b"WAVE":
            with wave.open(io.BytesIO(b)) as w:
                return w.getnframes() / w.getframerate()
        i = b.find(b"mvhd")
        if i > 0:
            if b[i + 4] == 0:
                scale, dur = struct.unpack(">II", b[i + 16:i + 24])
            else:
                scale, dur = struct.unpack(">IQ", b[i + 24:i + 36])
            return dur / scale if scale else None
    except (wave.Error, struct.error, EOFError):
        return None
    return None

def transcribe(u, data):
    """Speech-to-text stand-in: a text upload is 'heard' as its text, audio as its length."""
    try:
        t = data.decode("utf-8").strip()
        if t and all(c.isprintable() or c in "\r\n\t" for c in t):
            return t
    except UnicodeDecodeError:
        pass
    secs = audio_seconds(data)
    if secs is None:
        return T(u, f"Message vocal de {size_str(len(data))}", f"Voice message of {size_str(len(data))}")
    return T(u, f"Message vocal de {secs:.1f} secondes", f"Voice message of {secs:.1f} seconds")

# ── understanding a message ──
STOP = set("this that with from have what your about please could would pour avec dans mais vous nous "
           "sont elle elles ils quoi une des les est qui que make create generate write draw".split())
VERB = re.compile(r"\b(make|create|generate|draw|paint|render|write|compose|produce|film|crée[rz]?|"
                  r"génère[rz]?|dessine[rz]?|fais|faire|écris|écrire|compose[rz]?|réalise[rz]?)\b", re.I)
NOUNS = {"image": r"images?|pictures?|photos?|drawings?|illustrations?|dessins?|logos?",
         "video": r"videos?|vidéos?|clips?|films?",
         "music": r"songs?|music|tunes?|melod(?:y|ies)|musiques?|chansons?|mélodies?",
         "document": r"documents?|reports?|essays?|letters?|rapports?|lettres?"}
REMEMBER = re.compile(r"\b(?:remember that|remember:|note that|souviens-toi que|souviens-toi qu['’]|"
                      r"retiens que|retiens qu['’]|note que)\s*(.+)", re.I | re.S)
CATEGORIES = [("people", r"\b(wife|husband|son|daughter|friend|mother|father|brother|sister|colleague|femme|"
                         r"mari|fils|fille|amie?|mère|père|frère|sœur|collègue)\b"),
              ("projects", r"\b(projects?|projets?)\b"),
              ("work", r"\b(work|job|office|boss|company|travail\w*|boulot|bureau|entreprise|patron)\b"),
              ("preferences", r"\b(prefer|like|love|hate|favou?rite|préfère|aime|adore|déteste|favori)"),
              ("feedback", r"\b(answer|reply|respond|réponds|réponse|tutoie|vouvoie)\b"),
              ("reference", r"https?://|\b(link|lien)\b"),
              ("identity", r"\b(my name|i am|i'm|je m'appelle|je suis|mon nom|j'ai \d+ ans)\b")]
SKILL_NEW = re.compile(r"\b(?:create|make|crée|créer)\s+(?:a |an |une )?(?:skill|compétence)\s*"
                       r"(?:called|named|nommée|appelée)?\s*[:\"“«]?\s*(.+?)\s*[\"”»]?\s*$", re.I)
PC_CMD = re.compile(r"/pc(?:\s+(bind|unbind|online|offline))?\s*", re.I)

def subject_of(msg, words):
    s = re.sub(rf"^.*?\b(?:{words})\b\s*(?:for|to|about|on|of|between|among|pour|sur|de|d'|du|des|entre|parmi)?\s*",
               "", msg, count=1, flags=re.I | re.S).strip(" ?.!:\n")
    return s or msg.strip(" ?.!")

def parts_of(s, seps):
    return [p.strip(" .?!") for p in re.split(seps, s, flags=re.I) if p.strip(" .?!")][:6]

def plan_event(u, msg):
    subj = subject_of(msg, "plan")
    steps = parts_of(subj, r",|;|\bthen\b|\bpuis\b|\band\b|\bet\b")
    if len(steps) < 2:
        steps = [T(u, f"Rassembler ce qu'il faut pour {subj}", f"Gather what's needed for {subj}"),
                 T(u, f"Réaliser : {subj}", f"Carry out: {subj}"), T(u, "Vérifier le résultat", "Check the result")]
    return {"type": "plan", "title": T(u, f"Plan : {subj}", f"Plan: {subj}"),
            "steps": [{"label": f"{i + 1}. {s[0].upper()}{s[1:]}", "action": s} for i, s in enumerate(steps)]}

def choices_event(u, msg):
    subj = subject_of(msg, "choose|choice|options?|choisir|choisis|choix")
    opts = parts_of(subj, r"\s+or\s+|\s+ou\s+|,|/")
    if len(opts) < 2:
        opts = [T(u, f"{subj} — version courte", f"{subj} — short version"),
                T(u, f"{subj} — version détaillée", f"{subj} — detailed version")]
    return {"type": "choices", "prompt": T(u, "Que préférez-vous ?", "Which do you prefer?"),
            "options": [{"label": o, "value": o} for o in opts]}

def media_kind(msg):
    if not VERB.search(msg):
        return None
    hits = [(m.start(), k) for k, p in NOUNS.items() for m in [re.search(rf"\b(?:{p})\b", msg, re.I)] if m]
    return min(hits)[1] if hits else None

def describe_image(u, img, model):
    dims = image_dims(img["data"])
    d = f", {dims[0]}×{dims[1]} px" if dims else ""
    s = T(u, f"Vous avez joint l'image **{img['name']}** ({size_str(len(img['data']))}{d}).",
          f"You attached the image **{img['name']}** ({size_str(len(img['data']))}{d}).")
    if not model["vision"]:
        s += T(u, f" {model['name']} ne voit pas les images : je m'en tiens au fichier.",
               f" {model['name']} can't see images, so I'm going by the file itself.")
    return s

def describe_document(u, doc, size):
    text = str(doc.get("text") or "")
    excerpt = " ".join(text.split())[:140]
    return T(u, f"Vous avez joint le document **{doc.get('name')}** ({size_str(size)}, {len(text.splitlines())} "
                f"lignes, {len(text.split())} mots). Il commence par : « {excerpt} »",
             f"You attached the document **{doc.get('name')}** ({size_str(size)}, {len(text.splitlines())} lines, "
             f"{len(text.split())} words). It begins: “{excerpt}”")

def catalogue():
    """The data file's skills, then the ones users made ("user-<n>"; their owner sees "mine-<n>")."""
    return CATALOGUE["skills"] + [{"id": f"user-{s['id']}", **{k: s[k] for k in ("name", "desc", "triggers", "status")}}
                                  for s in DB["skills"].values()]

def loc_name(u, s):
    return s["name"].get(u["lang"]) or s["id"]

# ── HTTP plumbing ──
ROUTES = []

def route(method, pattern, auth="bearer"):
    """auth: None (public), "bearer" (Authorization header), "any" (header or ?token=)."""
    def deco(fn):
        ROUTES.append((method, re.compile(pattern), auth, fn))
        return fn
    return deco

class Stream:
    """A text/event-stream answer: one `data: {json}` line per event."""

    def __init__(self, h):
        self.h, self.closed = h, False
        h.send_response(200)
        h.send_header("Content-Type", "text/event-stream")
        h.send_header("Cache-Control", "no-cache")
        h.end_headers()

    def __call__(self, type_, **kw):
        self.write(b"data: " + json.dumps({"type": type_, **kw}, ensure_ascii=False).encode() + b"\n\n")

    def write(self, data):
        # A client that went away doesn't stop the run: its state is kept, only the writes stop.
        if not self.closed:
            try:
                self.h.wfile.write(data)
                self.h.wfile.flush()
            except OSError:
                self.closed = True

    def text(self, text):
        pieces = re.findall(r"\S+\s*|\s+", text)
        step = max(1, len(pieces) // 40)
        for i in range(0, len(pieces), step):
            self("delta", text="".join(pieces[i:i + step]))
            time.sleep(0 if self.closed else 0.03)

class Handler(BaseHTTPRequestHandler):
    server_version = "SolvolixStandIn/1.0"

    def log_message(self, fmt, *args):
        print(f"{self.command} {self.path.split('?')[0]} -> {args[1] if len(args) > 1 else ''}", flush=True)

    def do_GET(self): self.dispatch("GET")
    def do_POST(self): self.dispatch("POST")
    def do_DELETE(self): self.dispatch("DELETE")

    def dispatch(self, method):
        url = urlparse(self.path)
        self.q = {k: v[0] for k, v in parse_qs(url.query).items()}
        path = url.path.rstrip("/") or "/"
        found = [(r, a, fn) for m, r, a, fn in ROUTES if r.fullmatch(path) and m == method]
        try:
            if not found:
                known = any(r.fullmatch(path) for _, r, _, _ in ROUTES)
                raise ApiError(405 if known else 404, "method not allowed" if known else "not found")
            rx, auth, fn = found[0]
            user = None
            if auth:
                tok = (self.headers.get("Authorization") or "")[7:] or (self.q.get("token") if auth == "any" else None)
                with LOCK:
                    user = DB["users"].get(DB["tokens"].get(tok))
                if not user:
                    raise ApiError(401, "unauthorized")
            fn(self, user, *rx.fullmatch(path).groups())
        except ApiError as e:
            self.send_json({"error": str(e)}, e.code)
        except (BrokenPipeError, ConnectionResetError):
            pass

    def origin(self):
        return "http://" + (self.headers.get("Host") or f"127.0.0.1:{self.server.server_port}")

    def send_json(self, obj, code=200):
        self.send_bytes(json.dumps(obj, ensure_ascii=False).encode(), "application/json; charset=utf-8", code=code)

    def send_bytes(self, data, ctype, name=None, code=200, headers=()):
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        if name:
            self.send_header("Content-Disposition", f"inline; filename*=UTF-8''{quote(name)}")
        for k, v in headers:
            self.send_header(k, v)
        self.end_headers()
        self.wfile.write(data)

    def body(self):
        n = int(self.headers.get("Content-Length") or 0)
        if n > 25 << 20:
            raise ApiError(413, "request too large")
        return self.rfile.read(n) if n > 0 else b""

    def jbody(self):
        try:
            b = json.loads(self.body() or b"{}")
        except ValueError:
            raise ApiError(400, "invalid JSON")
        if not isinstance(b, dict):
            raise ApiError(400, "a JSON object is expected")
        return b

    def multipart(self):
        """{field: (filename, content type, bytes)} of a multipart/form-data body."""
        m = re.search(r'boundary="?([^";]+)"?', self.headers.get("Content-Type") or "")
        if not m:
            raise ApiError(400, "multipart/form-data expected")
        parts = {}
        for chunk in self.body().split(b"--" + m.group(1).encode())[1:]:
            head, sep, data = chunk.partition(b"\r\n\r\n")
            if not sep:
                continue
            head = head.decode("utf-8", "replace")
            name = re.search(r'[;\s]name="([^"]*)"', head)
            fname = re.search(r'filename="([^"]*)"', head)
            ctype = re.search(r"(?i)content-type:\s*([^\s;]+)", head)
            if name:
                parts[name.group(1)] = (fname.group(1) if fname else name.group(1),
                                        ctype.group(1).lower() if ctype else "application/octet-stream",
                                        data[:-2] if data.endswith(b"\r\n") else data)
        return parts

def get_model(mid):
    m = next((m for m in MODELS if m["id"] == mid), None)
    if not m:
        raise ApiError(400, f"unknown model: {mid}")
    if not m["usable"]:
        raise ApiError(403, f"{m['name']} is not available on your plan")
    return m

def own(table, key, u, what):
    with LOCK:
        row = DB[table].get(key)
    if not row or row["user"] != u["id"]:
        raise ApiError(404, f"{what} not found")
    return row

def own_conv(u, cid):
    if not isinstance(cid, int) or isinstance(cid, bool):
        raise ApiError(400, "conversation_id must be a number")
    return own("convs", cid, u, "conversation")

def new_conv(u, first):
    line = first.strip().splitlines()[0] if first.strip() else "…"
    title = line if len(line) <= 48 else line[:48].rsplit(" ", 1)[0] + "…"
    c = {"id": nid(), "user": u["id"], "title": title, "messages": [], "workspace_device": None,
         "device_name": None, "local_ref": None, "updated": now()}
    DB["convs"][c["id"]] = c
    return c

def add_msg(conv, role, content, **kw):
    m = {"id": nid(), "role": role, "content": content, "created_at": now(), **kw}
    conv["messages"].append(m)
    conv["updated"] = m["created_at"]
    return m

def msg_json(m):
    return clean({**m, "artifacts": [art_json(a) for a in m["artifacts"]] if m.get("artifacts") else None})

def conv_json(c):
    return clean({"id": c["id"], "title": c["title"], "n": len(c["messages"]), "last": c["updated"],
                  "workspace_device": c["workspace_device"], "local_ref": c["local_ref"],
                  "device_name": c["device_name"]})

def charge(u, cost, s):
    """Takes the run's price from the balance, or ends the stream in error if it can't be paid."""
    with LOCK:
        if u["balance"] + 1e-9 < cost:
            s("error", error=T(u, f"Crédits insuffisants : cette demande coûte {cost:g}, votre solde est "
                                  f"{u['balance']:g}.", f"Not enough credits: this run costs {cost:g}, "
                                                         f"your balance is {u['balance']:g}."))
            return False
        u["balance"] -= cost
        u["credits_used"] += cost
        return True

def msg_of(b):
    msg = b.get("message")
    if not isinstance(msg, str) or not msg.strip():
        raise ApiError(400, "message is required")
    return msg.strip()

# ── accounts ──
@route("POST", r"/api/app/auth/register", auth=None)
def register(h, _):
    b = h.jbody()
    email, pw = str(b.get("email") or "").strip().lower(), b.get("password")
    if not EMAIL.fullmatch(email):
        raise ApiError(400, "invalid e-mail address")
    if not isinstance(pw, str) or not pw:
        raise ApiError(400, "password is required")
    with LOCK:
        if find_user(email):
            raise ApiError(409, "this e-mail is already registered")
        u = new_user(email, str(b.get("name") or "").strip() or None, b.get("lang"), pw)
    h.send_json({"ok": True, "message": T(u, "Compte créé, connectez-vous.", "Account created, please sign in.")})

@route("POST", r"/api/app/auth/login", auth=None)
def login(h, _):
    b = h.jbody()
    with LOCK:
        u = find_user(str(b.get("email") or "").strip().lower())
        pw = b.get("password")
        if not u or not u["pw"] or not isinstance(pw, str) or pw_hash(pw, u["salt"]) != u["pw"]:
            raise ApiError(401, "wrong e-mail or password")
        h.send_json({"token": issue_token(u), "user": user_json(u)})

@route("POST", r"/api/app/auth/google", auth=None)
def google_token(h, _):
    tok = h.jbody().get("idToken")
    if not isinstance(tok, str) or not tok.strip():
        raise ApiError(400, "idToken is required")
    email = tok.strip().lower() if EMAIL.fullmatch(tok.strip()) else \
        f"google-{hashlib.sha1(tok.encode()).hexdigest()[:10]}@gmail.example"
    u = google_user(email)
    with LOCK:
        h.send_json({"token": issue_token(u), "user": user_json(u)})

@route("GET", r"/auth/google", auth=None)
def google_redirect(h, _):
    """Stand-in of the Google sign-in page: signs in a Google user (?email=, default below) at once."""
    email = h.q.get("email", "google.user@gmail.example").strip().lower()
    if not EMAIL.fullmatch(email):
        raise ApiError(400, "invalid e-mail address")
    u = google_user(email)
    with LOCK:
        tok = issue_token(u)
    # The app's ?state= comes back beside the token, so the app knows the link answers its own sign-in.
    loc = f"solvolix://auth#token={tok}&state={quote(h.q.get('state', ''))}" if h.q.get("app") == "1" \
        else f"/dashboard?token={tok}"
    h.send_bytes(b"", "text/plain", code=302, headers=[("Location", loc)])

@route("POST", r"/api/app/auth/logout")
def logout(h, u):
    with LOCK:
        DB["tokens"].pop(h.headers["Authorization"][7:], None)
    h.send_json({"ok": True})

@route("GET", r"/api/app/me")
def me(h, u):
    h.send_json({"user": user_json(u)})

@route("GET", r"/api/app/profile")
def profile(h, u):
    with LOCK:
        jobs = [j for j in DB["jobs"].values() if j["user"] == u["id"] and j["status"] == "succeeded"]
        sent = sum(1 for c in DB["convs"].values() if c["user"] == u["id"] for m in c["messages"] if m["role"] == "user")
        h.send_json({"user": user_json(u), "balance": round(u["balance"], 2),
                     "subscription": [{"status": "active", "name_fr": "Offre gratuite", "name_en": "Free plan"}],
                     "usage": {"credits_used": round(u["credits_used"], 2), "messages": sent, "creations": len(jobs)}})

@route("POST", r"/api/app/lang")
def set_lang(h, u):
    lang = h.jbody().get("lang")
    if lang not in ("fr", "en"):
        raise ApiError(400, "lang must be fr or en")
    u["lang"] = lang
    h.send_json({"ok": True, "lang": lang})

# ── conversations ──
@route("GET", r"/api/app/models")
def models(h, u):
    h.send_json(MODELS)

@route("GET", r"/api/app/conversations")
def conversations(h, u):
    with LOCK:
        cs = sorted((c for c in DB["convs"].values() if c["user"] == u["id"]), key=lambda c: c["updated"], reverse=True)
        h.send_json([conv_json(c) for c in cs])

@route("GET", r"/api/app/conversations/(\d+)/messages")
def messages(h, u, cid):
    c = own("convs", int(cid), u, "conversation")
    with LOCK:
        h.send_json([msg_json(m) for m in c["messages"]])

@route("DELETE", r"/api/app/conversations/(\d+)")
def delete_conv(h, u, cid):
    own("convs", int(cid), u, "conversation")
    with LOCK:
        DB["convs"].pop(int(cid), None)
    h.send_json({"ok": True})

@route("POST", r"/api/app/conversations/(\d+)/rename")
def rename(h, u, cid):
    c = own("convs", int(cid), u, "conversation")
    title = h.jbody().get("title")
    if not isinstance(title, str) or not title.strip():
        raise ApiError(400, "title is required")
    c["title"] = title.strip()[:120]
    h.send_json({"ok": True, "title": c["title"]})

def pc_command(s, u, conv, msg, action):
    with LOCK:
        dev = user_pc(u)
        if action in ("online", "offline"):
            dev["online"], dev["last_seen"] = action == "online", now()
            text = T(u, f"{dev['name']} est maintenant {'en ligne' if dev['online'] else 'hors ligne'}.",
                     f"{dev['name']} is now {action}.")
        elif action == "unbind":
            if conv:
                conv.update(workspace_device=None, device_name=None, local_ref=None)
            text = T(u, "Cette conversation n'est plus reliée au PC.", "This conversation is no longer linked to the PC.")
        else:
            conv = conv or new_conv(u, f"PC · {dev['name']}")
            conv.update(workspace_device=dev["id"], device_name=dev["name"], local_ref=f"pc-{dev['id']}-{conv['id']}")
            text = T(u, f"Cette conversation pilote maintenant {dev['name']}.", f"This conversation now drives {dev['name']}.")
        conv = conv or new_conv(u, msg)
        add_msg(conv, "user", msg)
        add_msg(conv, "assistant", text, model="system")
    s.text(text)
    s("done", conversation_id=conv["id"], charged=0, content=text, artifacts=[], tool_log=[], ui_events=[])

@route("POST", r"/api/app/chat/send")
def chat_send(h, u):
    b = h.jbody()
    msg, model = msg_of(b), get_model(b.get("model"))
    conv = own_conv(u, b["conversation_id"]) if b.get("conversation_id") is not None else None
    img = doc = None
    if b.get("image"):
        img = DB["files"].get(str(b["image"]).rsplit("/", 1)[-1].split("?")[0])
        if not img or img["user"] != u["id"]:
            raise ApiError(400, "unknown image: upload it first")
    if isinstance(b.get("document"), dict):
        doc = b["document"]
    cmd = PC_CMD.fullmatch(msg)
    s = Stream(h)
    if cmd:
        return pc_command(s, u, conv, msg, (cmd.group(1) or "bind").lower())

    step = re.match(r"do step:\s*(.+)", msg, re.I | re.S)
    kind = None if step else media_kind(msg)
    cost = round(model["cost"] + (TOOLS[kind][1] if kind else 0), 2)
    if not charge(u, cost, s):
        return
    short = msg if len(msg) <= 80 else msg[:79] + "…"
    thinking = [T(u, f"On me demande : « {short} ». ", f"I'm asked: “{short}”. ")]
    lines = [T(u, f"Vous demandez : « {msg} »", f"You asked: “{msg}”")]
    tools, arts, ui, log = [], [], [], []   # tools: (progress text, tool name, artifact or None)
    with LOCK:
        conv = conv or new_conv(u, msg)
        if img:
            lines.append(describe_image(u, img, model))
        if doc:
            f = DB["files"].get(str(doc.get("file") or "").rsplit("/", 1)[-1])
            lines.append(describe_document(u, doc, len(f["data"]) if f and f["user"] == u["id"]
                                           else len(str(doc.get("text") or "").encode())))
        if step:
            lines.append(T(u, f"Étape lancée : **{step.group(1).strip()}** — c'est fait.",
                           f"Step started: **{step.group(1).strip()}** — done."))
            tools.append((T(u, "Exécution de l'étape", "Running the step"), "run_step", None))
        if kind:
            tool, credits, media_model, fmt = TOOLS[kind]
            title = (parts_of(subject_of(msg, NOUNS[kind]), r"\s+(?:and|et)\s+|[,.;]") or [kind])[0][:60]
            j = start_job(u, kind, msg, title)
            art = {"type": kind, "kind": kind, "title": title, "format": fmt, "job_id": j["id"],
                   "status": "pending", "model": media_model, "credits": credits}
            arts.append(art)
            tools.append((T(u, "Génération en cours", "Generating"), tool, art))
            thinking.append(T(u, f"Il faut lancer l'outil {tool}. ", f"This needs the {tool} tool. "))
            lines.append(T(u, f"Je lance la création ({kind}, tâche n° {j['id']}, {credits:g} crédit(s)) : "
                              f"elle apparaîtra ici dans quelques secondes.",
                           f"I've started the {kind} (job #{j['id']}, {credits:g} credit(s)); "
                           f"it will show up here in a few seconds."))
        rem = REMEMBER.search(msg)
        if rem and not step:
            fact = rem.group(1).strip().rstrip(".!")
            fact = fact[:1].upper() + fact[1:]
            cat = next((c for c, p in CATEGORIES if re.search(p, fact, re.I)), "facts")
            e = {"id": nid(), "user": u["id"], "category": cat, "text": fact, "created_at": now(), "updated_at": now()}
            DB["memory"][e["id"]] = e
            tools.append((T(u, "Mise en mémoire", "Saving to memory"), "memory_save", None))
            lines.append(T(u, f"C'est noté dans votre mémoire ({cat}) : « {fact} ».",
                           f"Saved to your memory ({cat}): “{fact}”."))
        new_skill = SKILL_NEW.search(msg)
        if new_skill and not step:
            name = new_skill.group(1).strip()
            sk = {"id": nid(), "user": u["id"], "name": {"fr": name, "en": name}, "status": "pending",
                  "desc": {"fr": f"Créée à partir de : {msg}", "en": f"Made from: {msg}"}, "triggers": [name.lower()]}
            DB["skills"][sk["id"]] = sk
            tools.append((T(u, "Création du skill", "Creating the skill"), "skill_create", None))
            lines.append(T(u, f"Skill « {name} » créé ; il attend sa validation.",
                           f"Skill “{name}” created; it is waiting for review."))
        for sk in catalogue():
            if not new_skill and any(t.lower() in msg.lower() for t in sk.get("triggers", [])):
                lines.append(T(u, f"J'utilise le skill **{loc_name(u, sk)}**.", f"Using the skill **{loc_name(u, sk)}**."))
                tools.append((loc_name(u, sk), f"skill:{sk['id']}", None))
                break
        if re.search(r"\bplan\b", msg, re.I) and not step:
            ui.append(plan_event(u, msg))
            lines.append(T(u, f"Voici un plan en {len(ui[-1]['steps'])} étapes ; touchez une étape pour la lancer.",
                           f"Here is a plan in {len(ui[-1]['steps'])} steps; tap a step to run it."))
        if re.search(r"\b(choose|choice|options?|choisir|choisis|choix)\b", msg, re.I) and not step:
            ui.append(choices_event(u, msg))
            lines.append(T(u, f"Choisissez parmi les {len(ui[-1]['options'])} options ci-dessous.",
                           f"Pick one of the {len(ui[-1]['options'])} options below."))
        if len(lines) == 1:
            words = re.findall(r"\w+", msg.lower())
            keys = [w for w, _ in sorted({w: words.count(w) for w in words if len(w) > 3 and w not in STOP}.items(),
                                         key=lambda kv: -kv[1])][:5]
            lines.append(T(u, f"Votre message compte {len(words)} mots" + (f" ; mots clés : {', '.join(keys)}." if keys else "."),
                           f"Your message has {len(words)} words" + (f"; key terms: {', '.join(keys)}." if keys else ".")))
        log = [{"tool": t, "credits": a["credits"] if a else 0.0, "ok": True} for _, t, a in tools]
        text = "\n\n".join(lines)
        add_msg(conv, "user", msg, attach_name=(img or {}).get("name") or (doc or {}).get("name"),
                image_path=b.get("image") if img else None)
        add_msg(conv, "assistant", text, model=model["id"], artifacts=arts or None, tool_log=log or None,
                credits_charged=cost, ui_events=ui or None)
    for t in thinking:
        s("thinking", text=t)
    for progress, tool, art in tools:
        s("progress", text=progress, tool=tool)
        s("tool_start", tool=tool)
        time.sleep(0.1)
        s("tool_done", tool=tool, **({"artifact": clean(art)} if art else {}))
    s.text(text)
    for ev in ui:
        s(ev["type"], **{k: v for k, v in ev.items() if k != "type"})
    s("done", conversation_id=conv["id"], charged=cost, content=text, artifacts=[clean(a) for a in arts],
      tool_log=log, ui_events=ui)

# ── jobs, media, files, uploads ──
@route("GET", r"/api/app/jobs")
def jobs(h, u):
    with LOCK:
        h.send_json([job_json(j) for j in DB["jobs"].values() if j["user"] == u["id"]][::-1])

@route("GET", r"/api/app/media/(\d+)(?:\.\w+)?", auth="any")
def media(h, u, jid):
    j = own("jobs", int(jid), u, "media")
    if j["status"] != "succeeded":
        raise ApiError(410 if j["status"] == "refunded" else 409, f"media is {j['status']}")
    ctype = {"png": "image/png", "mp4": "video/mp4", "wav": "audio/wav", "md": "text/markdown; charset=utf-8"}
    h.send_bytes(j["data"], ctype[j["format"]], name=f"{j['title'] or j['kind']}.{j['format']}")

@route("GET", r"/api/app/file/([^/]+)", auth="any")
def file(h, u, name):
    f = own("files", name, u, "file")
    h.send_bytes(f["data"], f["ctype"], name=f["name"])

@route("GET", r"/api/app/library")
def library(h, u):
    with LOCK:
        done = [j for j in DB["jobs"].values() if j["user"] == u["id"] and j["status"] == "succeeded"][::-1]
        h.send_json({"media": [{"id": j["id"], "kind": j["kind"], "model": j["model"], "created_at": j["created_at"],
                                "url": media_url(j)} for j in done if j["kind"] != "document"],
                     "documents": [{"url": media_url(j), "title": j["title"], "format": j["format"],
                                    "created_at": j["created_at"]} for j in done if j["kind"] == "document"]})

@route("POST", r"/api/app/upload")
def upload(h, u):
    part = h.multipart().get("file")
    if not part or not part[2]:
        raise ApiError(400, "a non-empty multipart field 'file' is required")
    name, ctype, data = part
    ext = name.rsplit(".", 1)[-1].lower() if "." in name else ""
    if ctype == "application/octet-stream":
        ctype = mimetypes.guess_type(name)[0] or ctype
    kind = "image" if ctype.startswith("image/") or ext in ("png", "jpg", "jpeg", "gif", "webp") else "document"
    safe = re.sub(r"[^A-Za-z0-9.-]+", "_", name)[-80:]
    stored = f"up{nid()}-{safe}"
    with LOCK:
        DB["files"][stored] = {"user": u["id"], "name": name, "ctype": ctype, "data": data}
    path = f"/api/app/file/{stored}"
    h.send_json(clean({"kind": kind, "name": name, "path": path, "ext": ext or None,
                       "file": path if kind == "document" else None,
                       "text": text_of(data) if kind == "document" else None}))

@route("POST", r"/api/app/stt")
def stt(h, u):
    part = h.multipart().get("audio")
    if not part or not part[2]:
        raise ApiError(400, "a non-empty multipart field 'audio' is required")
    h.send_json({"text": transcribe(u, part[2])})

# ── memory and skills ──
@route("GET", r"/api/app/memory")
def memory(h, u):
    with LOCK:
        es = [e for e in DB["memory"].values() if e["user"] == u["id"]]
        h.send_json({"entries": [{k: v for k, v in e.items() if k != "user"} for e in es],
                     "facts": [e["text"] for e in es]})

@route("DELETE", r"/api/app/memory/(\d+)")
def forget(h, u, eid):
    own("memory", int(eid), u, "memory entry")
    with LOCK:
        DB["memory"].pop(int(eid), None)
    h.send_json({"ok": True})

@route("DELETE", r"/api/app/memory")
def forget_all(h, u):
    with LOCK:
        ids = [k for k, e in DB["memory"].items() if e["user"] == u["id"]]
        for k in ids:
            del DB["memory"][k]
    h.send_json({"ok": True, "deleted": len(ids)})

@route("GET", r"/api/app/agent/skills")
def skills(h, u):
    with LOCK:
        h.send_json({"version": CATALOGUE.get("version"), "skills": catalogue()})

@route("GET", r"/api/app/agent/my-skills")
def my_skills(h, u):
    with LOCK:
        h.send_json({"skills": [{"id": f"mine-{s['id']}", **{k: s[k] for k in ("name", "desc", "triggers", "status")}}
                                for s in DB["skills"].values() if s["user"] == u["id"]]})

# ── the user's PC ──
def device_json(d):
    return {k: d[k] for k in ("id", "name", "kind", "online", "last_seen", "remote_enabled")}

def perm_json(p):
    return {"id": p["id"], "task_id": p["task_id"], "request": p["request"], "device_name": p["device_name"],
            "status": p["status"]}

@route("GET", r"/api/app/devices")
def devices(h, u):
    with LOCK:
        h.send_json({"devices": [device_json(d) for d in DB["devices"].values() if d["user"] == u["id"]]})

@route("POST", r"/api/app/device/remote")
def remote(h, u):
    b = h.jbody()
    if not isinstance(b.get("enabled"), bool) or not isinstance(b.get("device_id"), int):
        raise ApiError(400, "device_id (number) and enabled (true/false) are required")
    d = own("devices", b["device_id"], u, "device")
    d["remote_enabled"] = b["enabled"]
    h.send_json({"ok": True, "device": device_json(d)})

@route("GET", r"/api/app/device/permissions/mine")
def my_permissions(h, u):
    with LOCK:
        h.send_json({"permissions": [perm_json(p) for p in DB["perms"].values()
                                     if p["user"] == u["id"] and p["status"] == "pending"]})

@route("POST", r"/api/app/device/permission/(\d+)/decide")
def decide(h, u, pid):
    p = own("perms", int(pid), u, "permission")
    allow = h.jbody().get("allow")
    if not isinstance(allow, bool):
        raise ApiError(400, "allow (true/false) is required")
    with LOCK:
        if p["status"] != "pending":
            raise ApiError(409, f"permission already {p['status']}")
        p["status"] = "allowed" if allow else "denied"
    p["event"].set()
    h.send_json({"ok": True, "status": p["status"]})

@route("POST", r"/api/app/device/send")
def device_send(h, u):
    b = h.jbody()
    msg, model = msg_of(b), get_model(b.get("model"))
    conv = own_conv(u, b.get("conversation_id"))
    s = Stream(h)
    cmd = PC_CMD.fullmatch(msg)
    if cmd:
        return pc_command(s, u, conv, msg, (cmd.group(1) or "bind").lower())
    dev = DB["devices"].get(conv["workspace_device"])
    if not dev:
        return s("error", error="not a PC conversation")
    if not dev["online"]:
        return s("error", error="pc_offline", message=T(u, f"Votre PC {dev['name']} est hors ligne.",
                                                         f"Your PC {dev['name']} is offline."))
    if not charge(u, model["cost"], s):
        return
    command = "echo " + json.dumps(msg, ensure_ascii=False)
    with LOCK:
        add_msg(conv, "user", msg)
        task = nid()
        p = {"id": nid(), "user": u["id"], "task_id": task, "device_name": dev["name"], "status": "pending",
             "request": {"tool": "run_command", "command": command, "args": {"command": command}},
             "event": threading.Event()}
        DB["perms"][p["id"]] = p
    s("task", device=dev["name"], task_id=task)
    s("thinking", text=T(u, f"{dev['name']} va exécuter : {command}", f"{dev['name']} will run: {command}"))
    s("permission", permission_id=p["id"], request=p["request"], device=dev["name"])
    # The PC waits for the phone's decision even if this stream is closed (the app polls for it).
    if not p["event"].wait(PERMISSION_WAIT):
        with LOCK:
            if p["status"] == "pending":
                p["status"] = "expired"
    ok = p["status"] == "allowed"
    s("permission_decided", permission_id=p["id"], allow=ok, status=p["status"])
    if ok:
        s("tool_start", tool="run_command")
        s("tool_done", tool="run_command", ok=True)
        text = T(u, f"{dev['name']} a exécuté `{command}` :\n\n```\n{msg}\n```",
                 f"{dev['name']} ran `{command}`:\n\n```\n{msg}\n```")
    else:
        text = T(u, f"{dev['name']} n'a rien exécuté (autorisation {p['status']}).",
                 f"{dev['name']} ran nothing (permission {p['status']}).")
    log = [{"tool": "run_command", "credits": 0.0, "ok": ok}]
    with LOCK:
        add_msg(conv, "assistant", text, model="pc", tool_log=log, credits_charged=model["cost"])
    s.text(text)
    s("done", conversation_id=conv["id"], charged=model["cost"], content=text, tool_log=log, artifacts=[])

# ── update, voice ──
def make_apk():
    buf = io.BytesIO()
    with zipfile.ZipFile(buf, "w") as z:
        z.writestr("META-INF/MANIFEST.MF", f"Manifest-Version: 1.0\nVersion-Code: {APK_CODE}\n")
        z.writestr("README.txt", f"Stand-in package for version {APK_NAME} ({APK_CODE}); not installable.\n")
    return buf.getvalue()

APK = make_apk()

@route("GET", r"/api/app/update", auth=None)
def update(h, _):
    h.send_json({"android": {"versionCode": APK_CODE, "versionName": APK_NAME,
                             "url": f"{h.origin()}/downloads/solvolix-{APK_NAME}.apk"}, "force": False})

@route("GET", r"/downloads/solvolix-([\w.]+)\.apk", auth=None)
def apk(h, _, version):
    if version != APK_NAME:
        raise ApiError(404, "no such version")
    h.send_bytes(APK, "application/vnd.android.package-archive", name=f"solvolix-{APK_NAME}.apk")

@route("POST", r"/api/app/voice/token")
def voice_token(h, u):
    tok, room = secrets.token_urlsafe(24), f"solvolix-voice-{u['id']}"
    with LOCK:
        DB["voice"][tok] = {"room": room, "identity": u["email"], "exp": time.time() + 3600}
    h.send_json({"url": f"{h.origin()}/rtc", "token": tok, "room": room})

@route("GET", r"/rtc/validate", auth=None)
def voice_validate(h, _):
    v = DB["voice"].get(h.q.get("token", ""))
    if not v or v["exp"] < time.time():
        raise ApiError(401, "invalid token")
    h.send_json({"room": v["room"], "identity": v["identity"]})

# ── dashboard (what the Profile screen's "Open full dashboard" opens) ──
def page(h, body, cookie=None):
    doc = (f"<!doctype html><html><head><meta charset='utf-8'><meta name='viewport' content='width=device-width'>"
           f"<title>SOLVOLIX</title><style>body{{font-family:sans-serif;background:#0b1020;color:#e9edf5;"
           f"max-width:720px;margin:auto;padding:16px}}td,th{{padding:4px 8px;text-align:left}}a{{color:#f4a259}}"
           f"</style></head><body><h1>SOLVOLIX</h1>{body}</body></html>")
    h.send_bytes(doc.encode(), "text/html; charset=utf-8",
                 headers=[("Set-Cookie", f"solvolix_token={cookie}; Path=/; HttpOnly")] if cookie else ())

@route("GET", r"/dashboard", auth=None)
def dashboard(h, _):
    cookie = re.search(r"solvolix_token=([\w-]+)", h.headers.get("Cookie") or "")
    tok = h.q.get("token") or (cookie.group(1) if cookie else None)
    with LOCK:
        u = DB["users"].get(DB["tokens"].get(tok))
        if not u:
            return page(h, "<form method='post'><p><input name='email' placeholder='e-mail'> <input name='password' "
                           "type='password' placeholder='password'> <button>Sign in</button></p></form>"
                           "<p><a href='/auth/google'>Sign in with Google</a></p>")
        e = html.escape
        rows = lambda items: "".join("<tr>" + "".join(f"<td>{e(str(c))}</td>" for c in r) + "</tr>" for r in items)
        convs = [(c["title"], len(c["messages"]), c["updated"][:16].replace("T", " "))
                 for c in DB["convs"].values() if c["user"] == u["id"]]
        jobs = [(j["id"], j["kind"], j["status"], j["credits_charged"]) for j in DB["jobs"].values() if j["user"] == u["id"]]
        devs = [(d["name"], "online" if d["online"] else "offline", "on" if d["remote_enabled"] else "off")
                for d in DB["devices"].values() if d["user"] == u["id"]]
        mem = sum(1 for m in DB["memory"].values() if m["user"] == u["id"])
        body = (f"<p>{e(u['name'] or '')} &lt;{e(u['email'])}&gt; · balance <b>{u['balance']:g}</b> credits · "
                f"used {u['credits_used']:g} · {mem} memory entries</p>"
                f"<h2>Conversations</h2><table><tr><th>Title</th><th>Messages</th><th>Last</th></tr>{rows(convs)}</table>"
                f"<h2>Creations</h2><table><tr><th>Job</th><th>Kind</th><th>Status</th><th>Credits</th></tr>{rows(jobs)}</table>"
                f"<h2>Devices</h2><table><tr><th>Name</th><th>State</th><th>Remote</th></tr>{rows(devs)}</table>")
    page(h, body, cookie=tok if h.q.get("token") else None)

@route("POST", r"/dashboard", auth=None)
def dashboard_login(h, _):
    f = {k: v[0] for k, v in parse_qs(h.body().decode("utf-8", "replace")).items()}
    with LOCK:
        u = find_user(f.get("email", "").strip().lower())
        if not u or not u["pw"] or pw_hash(f.get("password", ""), u["salt"]) != u["pw"]:
            return page(h, "<p>Wrong e-mail or password. <a href='/dashboard'>Try again</a></p>")
        tok = issue_token(u)
    h.send_bytes(b"", "text/plain", code=303, headers=[("Location", "/dashboard"),
                                                       ("Set-Cookie", f"solvolix_token={tok}; Path=/; HttpOnly")])

def main():
    ap = argparse.ArgumentParser(description="Stand-in for the agent service (see the header of this file).")
    ap.add_argument("--port", type=int, default=8787)
    port = ap.parse_args().port
    srv = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print(f"agent service stand-in on http://127.0.0.1:{port}", flush=True)
    try:
        srv.serve_forever()
    except KeyboardInterrupt:
        pass

if __name__ == "__main__":
    main()
