# Stand-in for the taxi dispatch server (REST + UDP + maps geocode endpoint), for local runs and tries of the app.
"""python3 stubs/dispatch-server/dispatch_server.py --http-port 8080 --udp-port 41337

HTTP on 127.0.0.1: the driver REST API, /maps/api/geocode/json, the drivers' server photos
(/samples/*.jpg, plain one-colour placeholders) and /control/* to steer a run.
UDP on 127.0.0.1: keep-alives, bookings and order pushes (gzip JSON). Python standard library only;
all state lives in memory, seeded from drivers.json, gazetteer.json and orders.json.
"""
import argparse, gzip, json, math, os, re, secrets, socket, tempfile, threading, time, traceback
from datetime import datetime
from email import policy
from email.parser import BytesParser
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
ACTIVE = ("accepted", "arrived", "landed")  # the order is with its driver
DONE = ("landed", "finished")               # counts for statistics, balance and spendings
COMMISSION_RATE = 0.10                      # commission when an order has no explicit one
CANCEL_PENALTY = {"accidental-accept": 10.0, "other": 10.0}  # other reasons cost nothing
CITY_CENTER, CITY_RADIUS_KM = (49.2331, 28.4682), 7.0
TARIFFS = {
    "city": {"id": 1, "name": "Місто", "startPrice": 40, "priceForKm": 10, "priceForWaiting": 20, "minPrice": 50},
    "suburb": {"id": 2, "name": "Передмістя", "startPrice": 60, "priceForKm": 14, "priceForWaiting": 20, "minPrice": 80},
}
RESEND_EVERY, MAX_SENDS, UDP_BUFFER = 2.0, 5, 576
CONFIRMATIONS = ("newOrderConfirmation", "removeOrderConfirmation", "updateOrderConfirmation",
                 "bookingResultConfirmation", "actionUnavailableConfirmation")
ORDER_FIELDS = ("route", "comment", "phone", "cost", "tipAmount", "commissionAmount", "preOrderTime",
                "tags", "isSos", "backgroundColor", "payment", "status")
DAYS = ("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun")
MONTHS = ("Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec")


def log(*parts):
    print(time.strftime("%H:%M:%S"), *parts, flush=True)


def now_ms():
    return int(time.time() * 1000)


def udp_date(ms):
    """Epoch ms -> 'EEE MMM dd yyyy HH:mm:ss z' (US English, UTC), as the app's Gson expects."""
    if ms is None:
        return None
    t = time.gmtime(ms / 1000)
    return "%s %s %02d %d %02d:%02d:%02d UTC" % (DAYS[t.tm_wday], MONTHS[t.tm_mon - 1], t.tm_mday,
                                                 t.tm_year, t.tm_hour, t.tm_min, t.tm_sec)


def money(x):
    return "%.2f" % x


def km_between(lat1, lng1, lat2, lng2):
    p1, p2 = math.radians(lat1), math.radians(lat2)
    a = math.sin((p2 - p1) / 2) ** 2 + math.cos(p1) * math.cos(p2) * math.sin(math.radians(lng2 - lng1) / 2) ** 2
    return 6371.0 * 2 * math.asin(math.sqrt(a))


class HttpError(Exception):
    def __init__(self, code, message):
        super().__init__(message)
        self.code, self.message = code, message


def load_json(path):
    with open(path, encoding="utf-8") as f:
        return json.load(f)


class Dispatch:
    def __init__(self, data_dir, upload_dir, udp_port):
        self.lock = threading.RLock()
        self.upload_dir = upload_dir
        people = load_json(os.path.join(data_dir, "drivers.json"))
        self.distance_steps = people.get("distanceSteps", [1, 3, 5])
        self.drivers = {}
        for d in people["drivers"]:
            d.update(addr=None, fcmToken=None, point=None, cancellations=[])
            self.drivers[d["callSign"]] = d
        self.gazetteer = load_json(os.path.join(data_dir, "gazetteer.json"))
        self.tokens = {}            # token -> callSign
        self.orders = {}            # orderId -> order dict (REST-ish fields + bookkeeping)
        self.pending = {}           # (callSign, message id) -> resend record
        self.booking_replies = {}   # (callSign, orderId) -> success message, resent on a repeated booking
        self.next_order_id, self.next_msg_id = 1001, 1
        self.sock = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
        self.sock.bind(("127.0.0.1", udp_port))
        orders_file = os.path.join(data_dir, "orders.json")
        for spec in (load_json(orders_file) if os.path.exists(orders_file) else []):
            self.add_order(spec)

    # ----- helpers -------------------------------------------------------------------------
    def new_msg_id(self):
        self.next_msg_id += 1
        return self.next_msg_id - 1

    def place(self, address):
        """Gazetteer lookup, case-insensitive substring in either direction."""
        q = (address or "").strip().lower()
        if not q:
            return []
        return [g for g in self.gazetteer if q in g["address"].lower() or g["address"].lower() in q]

    def nearest(self, lat, lng):
        return min(self.gazetteer, key=lambda g: km_between(lat, lng, g["lat"], g["lng"]), default=None)

    def coords_of(self, address):
        hits = self.place(address)
        return [hits[0]["lat"], hits[0]["lng"]] if hits else None

    def logged_in(self, cs):
        return cs in self.tokens.values()

    def audience(self, order):
        """Drivers that should hear about an order: its driver, or everyone reachable if it is free."""
        if order["callSign"]:
            targets = [order["callSign"]]
        else:
            targets = [cs for cs in self.drivers if cs not in order["rejectedBy"]]
        return [cs for cs in targets if self.logged_in(cs) and self.drivers[cs]["addr"]]

    def current_order(self, cs):
        """The driver's active order that is not a pre-order still more than an hour away."""
        soon = now_ms() + 3600 * 1000
        for o in self.orders.values():
            if o["callSign"] == cs and o["status"] in ACTIVE and (o["preOrderTime"] or 0) < soon:
                return o
        return None

    def income(self, o):
        price = o["finishPrice"] if o["finishPrice"] is not None else (o["cost"] or 0)
        return float(price) + float(o["tipAmount"] or 0)

    def known_order(self, oid):
        o = self.orders.get(int(oid))
        if o is None or o["status"] == "removed":
            raise HttpError(404, "Order %s not found" % oid)
        return o

    def own_order(self, cs, oid):
        o = self.known_order(oid)
        if o["callSign"] != cs:
            raise HttpError(409, "Order %s is not yours" % oid)
        return o

    # ----- orders --------------------------------------------------------------------------
    def add_order(self, spec, call_sign=None, status="free"):
        if not isinstance(spec, dict):
            raise HttpError(400, "order must be a JSON object")
        route = spec.get("route") or []
        if not isinstance(route, list) or not all(isinstance(a, str) for a in route):
            raise HttpError(400, "route must be a list of addresses")
        for key in ("cost", "tipAmount", "commissionAmount", "preOrderTime", "preOrderInMinutes"):
            if spec.get(key) is not None and not isinstance(spec[key], (int, float)):
                raise HttpError(400, "%s must be a number" % key)
        pre = spec.get("preOrderTime")
        if pre is None and spec.get("preOrderInMinutes") is not None:
            pre = now_ms() + int(spec["preOrderInMinutes"] * 60000)
        cost = spec.get("cost")
        commission = spec.get("commissionAmount")
        if commission is None and cost:
            commission = round(cost * COMMISSION_RATE, 2)
        is_sos = bool(spec.get("isSos"))
        color = spec.get("backgroundColor") or ("#FFCDD2" if is_sos else "#FFF3E0" if pre else None)
        oid, now = self.next_order_id, now_ms()
        self.next_order_id += 1
        o = {"orderId": oid, "route": route, "comment": spec.get("comment", ""), "phone": spec.get("phone"),
             "cost": cost, "tipAmount": spec.get("tipAmount", 0), "commissionAmount": commission,
             "preOrderTime": pre, "arrivalTime": None, "bookingTime": now if call_sign else None,
             "onPlaceTime": None, "tags": list(spec.get("tags") or []), "isSos": is_sos,
             "callSign": call_sign, "status": status, "backgroundColor": color,
             "startCoords": spec.get("startCoords") or (self.coords_of(route[0]) if route else None),
             "payment": spec.get("payment", "cash"), "createdAt": now, "rejectedBy": set(),
             "finishPrice": None, "routeLength": None, "doneAt": now if status in DONE else None,
             "counter": {}, "forcedReceived": False}
        self.orders[oid] = o
        return o

    def rest_view(self, o):
        """BasicOrderMessage as Jackson reads it: dates in epoch milliseconds."""
        v = {k: o[k] for k in ("orderId", "route", "comment", "phone", "cost", "tipAmount", "commissionAmount",
                               "preOrderTime", "arrivalTime", "bookingTime", "onPlaceTime", "tags", "isSos",
                               "callSign", "status", "backgroundColor", "startCoords")}
        v["id"] = o["orderId"]
        if o["status"] in DONE:
            commission = float(o["commissionAmount"] or 0)
            v["sum"], v["gain"] = money(self.income(o)), money(self.income(o) - commission)
        return v

    def udp_view(self, o, kind, msg_id):
        """newOrderSending / orderUpdate body: string dates, nulls left out to stay small."""
        v = self.rest_view(o)
        for k in ("preOrderTime", "arrivalTime", "bookingTime", "onPlaceTime"):
            v[k] = udp_date(v[k])
        v["timeOfArrival"] = udp_date(o["preOrderTime"] or o["arrivalTime"] or o["createdAt"])
        v.update(type=kind, id=msg_id)
        return {k: x for k, x in v.items() if x is not None and k not in ("sum", "gain")}

    def push_order(self, o, kind, targets):
        msg_id = self.new_msg_id()
        for cs in targets:
            if kind == "orderRemoval":
                self.send(cs, {"type": kind, "id": msg_id, "orderId": o["orderId"]})
            else:
                self.send(cs, self.udp_view(o, kind, msg_id))
        return targets

    def try_book(self, cs, oid, delivery_min=None):
        """Returns (outcome, text): booked | again | taken | unavailable."""
        o = self.orders.get(oid)
        if o is None or o["status"] in ("removed", "cancelled"):
            return "unavailable", "Order %d is not available" % oid
        if o["callSign"] == cs and o["status"] in ACTIVE:
            return "again", None
        if o["callSign"] or o["status"] != "free":
            return "taken", "Order %d is taken by another driver" % oid
        if self.balance(cs) < 0:
            return "unavailable", "Your balance is negative, top it up to take orders"
        current = self.current_order(cs)
        if current and not o["preOrderTime"]:
            return "unavailable", "Finish order %d first" % current["orderId"]
        now = now_ms()
        o.update(callSign=cs, status="accepted", bookingTime=now,
                 arrivalTime=now + int(delivery_min) * 60000 if delivery_min else None)
        o["rejectedBy"].discard(cs)
        others = [d for d in self.drivers if d != cs and self.logged_in(d) and self.drivers[d]["addr"]]
        self.push_order(o, "orderRemoval", others)
        return "booked", None

    # ----- money ---------------------------------------------------------------------------
    def done_orders(self, cs):
        return [o for o in self.orders.values() if o["callSign"] == cs and o["status"] in DONE and o["doneAt"]]

    def balance(self, cs):
        """Cash rides cost the driver the commission; card rides are paid out minus commission."""
        total = float(self.drivers[cs].get("balance", 0))
        for o in self.done_orders(cs):
            commission = float(o["commissionAmount"] or 0)
            total += self.income(o) - commission if o["payment"] == "card" else -commission
        return total - sum(c["penalty"] for c in self.drivers[cs]["cancellations"])

    def day_rows(self, cs):
        """(datetime, kind, order-or-cancellation) for everything that moved the driver's money."""
        rows = [(datetime.fromtimestamp(o["doneAt"] / 1000), "order", o) for o in self.done_orders(cs)]
        rows += [(datetime.fromtimestamp(c["at"] / 1000), "penalty", c) for c in self.drivers[cs]["cancellations"]]
        return sorted(rows, key=lambda r: r[0], reverse=True)

    def tariff(self, lat, lng, counter=None):
        far = lat is not None and km_between(lat, lng, *CITY_CENTER) > CITY_RADIUS_KM
        t = dict(TARIFFS["suburb" if far else "city"])
        hour = datetime.now().hour
        spot = self.nearest(lat, lng) if lat is not None else None
        t.update(multiplier=1.25 if hour >= 22 or hour < 6 else 1.0,
                 districtName=spot["district"] if spot else None,
                 stayTime=(counter or {}).get("stayTime") or 0, routeLength=(counter or {}).get("routeLength") or 0)
        return t

    # ----- UDP -----------------------------------------------------------------------------
    def send(self, cs, msg, resend=True):
        data = gzip.compress(json.dumps(msg, ensure_ascii=False, separators=(",", ":")).encode("utf-8"), mtime=0)
        addr = self.drivers[cs]["addr"]
        if not addr:
            log("UDP -> %s %s skipped: no address yet" % (cs, msg["type"]))
            return
        self.sock.sendto(data, addr)
        note = " TOO BIG for the app's %d-byte buffer" % UDP_BUFFER if len(data) > UDP_BUFFER else ""
        log("UDP -> %s %s:%d %s id=%s orderId=%s (%d bytes gz)%s" % (
            cs, addr[0], addr[1], msg["type"], msg.get("id", msg.get("messageId")), msg.get("orderId"), len(data), note))
        if resend:
            self.pending[(cs, msg["id"])] = {"data": data, "type": msg["type"], "orderId": msg.get("orderId"),
                                             "sends": 1, "next": time.time() + RESEND_EVERY}

    def resend_loop(self):
        while True:
            time.sleep(0.5)
            with self.lock:
                for key, p in list(self.pending.items()):
                    if p["next"] > time.time():
                        continue
                    addr = self.drivers[key[0]]["addr"]
                    if p["sends"] >= MAX_SENDS or not addr:
                        del self.pending[key]
                        log("UDP gave up on %s id=%d to %s after %d sends" % (p["type"], key[1], key[0], p["sends"]))
                        continue
                    p["sends"] += 1
                    p["next"] = time.time() + RESEND_EVERY
                    self.sock.sendto(p["data"], addr)
                    log("UDP -> %s resend #%d %s id=%d orderId=%s" % (key[0], p["sends"], p["type"], key[1], p["orderId"]))

    def udp_loop(self):
        while True:
            data, addr = self.sock.recvfrom(65535)
            try:
                msg = json.loads(gzip.decompress(data) if data[:2] == b"\x1f\x8b" else data)
                if not isinstance(msg, dict):
                    raise ValueError("not a JSON object")
            except (OSError, EOFError, ValueError) as e:
                log("UDP <- %s:%d unreadable packet (%s)" % (addr[0], addr[1], e))
                continue
            with self.lock:
                try:
                    self.on_udp(msg, addr)
                except Exception:
                    log("UDP handler error:", traceback.format_exc().strip().replace("\n", " | "))

    def on_udp(self, msg, addr):
        kind, cs = msg.get("type"), self.tokens.get(msg.get("authToken"))
        if cs is None:
            log("UDP <- %s:%d %s ignored: unknown or missing authToken" % (addr[0], addr[1], kind))
            return
        driver = self.drivers[cs]
        if driver["addr"] != addr:
            log("UDP driver %s now reachable at %s:%d" % (cs, addr[0], addr[1]))
            driver["addr"] = addr
        if kind == "keepAlive":
            point = msg.get("point") or {}
            if point.get("latitude") is not None:
                driver["point"] = (point["latitude"], point["longitude"])
            order = self.orders.get(msg.get("orderId") or -1)
            if not (order and order["callSign"] == cs and order["status"] in ACTIVE):
                order = self.current_order(cs)
            if order and msg.get("orderId") == order["orderId"]:
                order["counter"] = {k: msg.get(k) for k in ("stayTime", "routeLength", "price", "isOrderOnPause")}
            reply = {"type": "receiveKeepAlive", "id": msg.get("id", 0)}
            if order:
                lat, lng = driver["point"] or (order["startCoords"] or (None, None))
                reply["tariff"] = self.tariff(lat, lng, order["counter"])
            log("UDP <- %s keepAlive id=%s point=%s orderId=%s" % (cs, msg.get("id"), driver["point"], msg.get("orderId")))
            self.send(cs, reply, resend=False)
        elif kind == "orderBooking":
            oid = int(msg.get("id") or 0)
            log("UDP <- %s orderBooking orderId=%d deliveryTime=%s" % (cs, oid, msg.get("deliveryTime")))
            outcome, text = self.try_book(cs, oid, msg.get("deliveryTime"))
            if outcome == "booked" or (outcome == "again" and (cs, oid) not in self.booking_replies):
                reply = {"type": "bookingSuccessNotification", "id": self.new_msg_id(), "orderId": oid}
                self.booking_replies[(cs, oid)] = reply
                self.send(cs, reply)
            elif outcome == "again":
                self.send(cs, self.booking_replies[(cs, oid)])
            elif outcome == "taken":
                self.send(cs, {"type": "bookingFailedNotification", "id": self.new_msg_id(), "orderId": oid})
            else:
                self.send(cs, {"type": "actionUnavailable", "messageId": self.new_msg_id(), "errorMessage": text},
                          resend=False)
        elif kind in CONFIRMATIONS:
            done = self.pending.pop((cs, int(msg.get("id") or 0)), None)
            log("UDP <- %s %s id=%s%s" % (cs, kind, msg.get("id"), "" if done else " (nothing pending)"))
        else:
            log("UDP <- %s unknown message type %r" % (cs, kind))

    # ----- HTTP routes ---------------------------------------------------------------------
    def route(self, method, path, query, headers, body):
        path = re.sub(r"/+", "/", path).rstrip("/") or "/"
        allowed = False
        for verb, pattern, handler, auth in ROUTES:
            m = re.fullmatch(pattern, path)
            if not m:
                continue
            allowed = True
            if verb != method:
                continue
            cs = None
            if auth:
                cs = self.tokens.get(headers.get("X-Auth-Token") or "")
                if cs is None:
                    raise HttpError(401, "Missing or invalid X-Auth-Token")
            return cs, handler(self, cs, *m.groups(), query=query, body=body, headers=headers)
        raise HttpError(405 if allowed else 404, "No %s %s here" % (method, path))

    def login(self, cs, query, body, headers):
        info = parse_json(body)
        driver = self.drivers.get(str(info.get("callSign")))
        if driver is None or driver["password"] != info.get("password"):
            return {"authToken": None, "code": "WrongCredentials", "message": "Wrong call sign or password"}
        token = secrets.token_hex(16)
        self.tokens[token] = driver["callSign"]
        return {"authToken": token, "code": "OK", "message": None, "url": None,
                "reason": [{k: r[k] for k in ("id", "name", "status", "types", "images")} for r in driver["reasons"]]}

    def logout(self, cs, query, body, headers):
        self.tokens.pop(headers.get("X-Auth-Token"), None)
        if not self.logged_in(cs):
            self.drivers[cs]["addr"] = None
            for key in [k for k in self.pending if k[0] == cs]:
                del self.pending[key]
        return {}

    def free_orders(self, cs, query, body, headers):
        return [self.rest_view(o) for o in sorted(self.orders.values(), key=lambda o: o["orderId"])
                if o["status"] == "free" and cs not in o["rejectedBy"]]

    def accepted_orders(self, cs, query, body, headers):
        mine = [o for o in self.orders.values() if o["callSign"] == cs and o["status"] in ACTIVE + DONE]
        return [self.rest_view(o) for o in sorted(mine, key=lambda o: o["bookingTime"] or 0, reverse=True)]

    def get_balance(self, cs, query, body, headers):
        return {"balance": money(self.balance(cs))}

    def distance_steps(self, cs, query, body, headers):
        return self.distance_steps

    def statistics(self, cs, query, body, headers):
        days = {}
        for when, kind, item in self.day_rows(cs):
            d = days.setdefault(when.date(), {"orders": 0, "trips": 0, "income": 0.0, "commission": 0.0, "penalty": 0.0})
            if kind == "order":
                d["orders"] += 1
                d["trips"] += item["status"] == "finished"
                d["income"] += self.income(item)
                d["commission"] += float(item["commissionAmount"] or 0)
            else:
                d["penalty"] += item["penalty"]
        return [{"date": {"day": day.day, "month": day.month, "year": day.year}, "orders": str(d["orders"]),
                 "trips": str(d["trips"]), "income": money(d["income"]), "commission": money(d["commission"]),
                 "penalty": money(d["penalty"]), "outcome": money(d["commission"] + d["penalty"]),
                 "gain": money(d["income"] - d["commission"] - d["penalty"])}
                for day, d in sorted(days.items(), reverse=True)]

    def spendings(self, cs, date_key, query, body, headers):
        m = re.fullmatch(r"(\d{4})-(\d{2})-(\d{2})|(\d{4})/(\d{2})", date_key)
        if not m:
            raise HttpError(400, "date must be yyyy-MM-dd or yyyy/MM")
        year, month, day = (int(m[1]), int(m[2]), int(m[3])) if m[1] else (int(m[4]), int(m[5]), None)
        out = []
        for when, kind, item in self.day_rows(cs):
            if (when.year, when.month) != (year, month) or (day and when.day != day):
                continue
            row = {"date": {"day": when.day, "month": when.month, "year": when.year}, "time": when.strftime("%H:%M")}
            if kind == "order":
                route = item["route"]
                trip = " → ".join([route[0], route[-1]] if len(route) > 1 else route) or "counter trip"
                row.update(comment="#%d %s" % (item["orderId"], trip), sum=money(self.income(item)),
                           gain=money(self.income(item) - float(item["commissionAmount"] or 0)))
            else:
                row.update(comment="Penalty: cancelled #%d (%s)" % (item["orderId"], item["reason"]),
                           sum=money(0), gain=money(0 - item["penalty"]))
            out.append(row)
        return out

    def payment_status(self, cs, oid, query, body, headers):
        o = self.own_order(cs, int(oid))
        card = o["payment"] == "card"  # a card payment is pending while the passenger is still on board
        status = "SUCCESS" if o["status"] == "finished" or (o["status"] in DONE and not card) else \
            "PENDING" if o["status"] in DONE else "NEW"
        return {"paymentStatus": status, "id": o["orderId"], "isCardPay": card}

    def option(self, cs, oid, query, body, headers):
        o = self.known_order(oid)
        if o["callSign"] not in (None, cs):
            raise HttpError(404, "Order %s not found" % oid)
        try:
            lat, lng = float(query["latitude"]), float(query["longitude"])
        except (KeyError, ValueError):
            lat, lng = self.drivers[cs]["point"] or o["startCoords"] or (None, None)
        return self.tariff(lat, lng, o["counter"] if o["callSign"] == cs else None)

    def create_order(self, cs, query, body, headers):
        """A street pickup started by the driver: the passenger is on board and the counter runs."""
        point, route = self.drivers[cs]["point"], []
        if point:
            spot = self.nearest(*point)
            near = spot and km_between(point[0], point[1], spot["lat"], spot["lng"]) < 0.5
            route = [spot["address"] if near else "%.5f, %.5f" % point]
        o = self.add_order({"route": route, "comment": "Created by driver %s" % cs,
                            "startCoords": list(point) if point else None}, call_sign=cs, status="landed")
        return {"id": o["orderId"]}

    def sos(self, cs, query, body, headers):
        """An SOS becomes a free isSos order near the driver, pushed to every other driver."""
        info = parse_json(body) if body.strip() else {}
        lat, lng = (info["latitude"], info.get("longitude")) if info.get("latitude") is not None \
            else self.drivers[cs]["point"] or (None, None)
        spot = self.nearest(lat, lng) if lat is not None else None
        o = self.add_order({"route": [spot["address"] if spot else "unknown place"], "isSos": True, "cost": 0,
                            "comment": "SOS from driver %s" % cs, "tags": ["sos"],
                            "startCoords": [lat, lng] if lat is not None else None})
        o["rejectedBy"].add(cs)
        self.push_order(o, "newOrderSending", self.audience(o))
        return None

    def order_action(self, cs, oid, action, query, body, headers):
        oid = int(oid)
        if action == "book":
            outcome, text = self.try_book(cs, oid)
            if outcome == "unavailable" and oid not in self.orders:
                raise HttpError(404, text)
            if outcome in ("taken", "unavailable"):
                raise HttpError(409, text)
            return {}
        if action == "reject":
            o = self.known_order(oid)
            if o["status"] != "free":
                raise HttpError(409, "Only free orders can be rejected")
            o["rejectedBy"].add(cs)
            return {}
        o, now = self.own_order(cs, oid), now_ms()
        if o["status"] not in (("accepted", "arrived") if action == "arrivalOnPlace" else ACTIVE):
            raise HttpError(409, "Order %d is %s" % (oid, o["status"]))
        if action == "arrivalOnPlace":
            o["status"], o["onPlaceTime"] = "arrived", o["onPlaceTime"] or now
        elif action == "landPassenger":
            o["status"], o["doneAt"] = "landed", o["doneAt"] or now
        elif action == "finishTrip":
            trip = parse_json(body)
            o.update(status="finished", doneAt=o["doneAt"] or now, finishPrice=float(trip.get("price") or 0),
                     routeLength=trip.get("routeLength"))
            if not o["cost"]:
                o["commissionAmount"] = round(o["finishPrice"] * COMMISSION_RATE, 2)
        elif action == "cancel":
            reason = str(parse_json(body).get("cancelReason") or "other")
            self.drivers[cs]["cancellations"].append(
                {"at": now, "orderId": oid, "reason": reason, "penalty": CANCEL_PENALTY.get(reason, 0.0)})
            self.booking_replies.pop((cs, oid), None)
            if reason == "client-refused":
                o["status"] = "cancelled"
            else:  # back to the pool for the other drivers
                o.update(status="free", callSign=None, bookingTime=None, arrivalTime=None, onPlaceTime=None,
                         doneAt=None, counter={})
                o["rejectedBy"].add(cs)
                self.push_order(o, "newOrderSending", self.audience(o))
        return {}

    def forced_received(self, cs, oid, query, body, headers):
        o = self.known_order(oid)
        if o["callSign"] is None and o["status"] == "free" and "forced" in o["tags"]:
            o.update(callSign=cs, status="accepted", bookingTime=now_ms())
        if o["callSign"] != cs:
            raise HttpError(409, "Order %s is not assigned to you" % oid)
        o["forcedReceived"] = True
        return {}

    def push_token(self, cs, query, body, headers):
        self.drivers[cs]["fcmToken"] = parse_json(body).get("refreshedToken")
        return None

    def upload(self, cs, reason_id, query, body, headers):
        driver = self.drivers[cs]
        reason = next((r for r in driver["reasons"] if r["id"] == int(reason_id)), None)
        if reason is None:
            raise HttpError(404, "No pending photo report %s for driver %s" % (reason_id, cs))
        ctype = headers.get("Content-Type", "")
        if not ctype.startswith("multipart/form-data"):
            raise HttpError(400, "multipart/form-data expected")
        form = BytesParser(policy=policy.HTTP).parsebytes(b"Content-Type: " + ctype.encode() + b"\r\n\r\n" + body)
        parts = list(form.iter_parts()) if form.is_multipart() else []
        wanted = {t["id"] for t in reason["types"]}
        got = {p.get_param("name", header="content-disposition"): p for p in parts}
        if set(got) - wanted or wanted - set(got):
            raise HttpError(400, "expected parts %s, got %s" % (sorted(wanted), sorted(got)))
        folder = os.path.join(self.upload_dir, cs, str(reason["id"]))
        os.makedirs(folder, exist_ok=True)
        for type_id, part in got.items():
            name = re.sub(r"[^\w.-]", "_", "%s_%s" % (type_id, os.path.basename(part.get_filename() or "photo.jpg")))
            data = part.get_payload(decode=True) or b""
            with open(os.path.join(folder, name), "wb") as f:
                f.write(data)
            log("saved photo %s (%d bytes)" % (os.path.join(folder, name), len(data)))
        driver["reasons"].remove(reason)
        return {}

    def geocode(self, cs, query, body, headers):
        address = query.get("address", "")
        hits = self.place(address)
        results = [{"formatted_address": g["address"], "geometry": {"location": {"lat": g["lat"], "lng": g["lng"]}}}
                   for g in hits]
        return {"results": results, "status": "OK" if results else "ZERO_RESULTS"}

    def sample(self, cs, name, query, body, headers):
        path = os.path.join(HERE, "samples", name)
        if not os.path.isfile(path):
            raise HttpError(404, "No sample %s here" % name)
        with open(path, "rb") as f:
            return f.read()

    # ----- control endpoints of the stand-in -----------------------------------------------
    def ctl_create(self, cs, query, body, headers):
        spec = parse_json(body)
        target = spec.get("callSign")
        if target is not None and str(target) not in self.drivers:
            raise HttpError(400, "unknown callSign %s" % target)
        o = self.add_order(spec, call_sign=str(target) if target else None, status="accepted" if target else "free")
        return {"order": self.rest_view(o), "sentTo": self.push_order(o, "newOrderSending", self.audience(o))}

    def ctl_update(self, cs, oid, query, body, headers):
        o = self.known_order(oid)
        change = parse_json(body)
        unknown = set(change) - set(ORDER_FIELDS)
        if unknown:
            raise HttpError(400, "cannot change %s; allowed: %s" % (sorted(unknown), ", ".join(ORDER_FIELDS)))
        if "route" in change and (not isinstance(change["route"], list) or not change["route"]):
            raise HttpError(400, "route must be a non-empty list")
        if change.get("status", "free") not in ("free", "cancelled"):
            raise HttpError(400, "status can be set to free or cancelled")
        targets = self.audience(o)
        o.update(change)
        if change.get("cost") and "commissionAmount" not in change:
            o["commissionAmount"] = round(change["cost"] * COMMISSION_RATE, 2)
        if "route" in change:
            o["startCoords"] = self.coords_of(o["route"][0])
        if o["status"] == "free":
            o["callSign"] = None
        return {"order": self.rest_view(o), "sentTo": self.push_order(o, "orderUpdate", targets)}

    def ctl_remove(self, cs, oid, query, body, headers):
        o = self.known_order(oid)
        targets = self.audience(o)
        o["status"] = "removed"
        return {"orderId": o["orderId"], "sentTo": self.push_order(o, "orderRemoval", targets)}

    def ctl_state(self, cs, query, body, headers):
        drivers = [dict({k: v for k, v in d.items() if k != "password"}, loggedIn=self.logged_in(c),
                        currentBalance=money(self.balance(c))) for c, d in self.drivers.items()]
        orders = [dict(o, rejectedBy=sorted(o["rejectedBy"])) for o in self.orders.values()]
        pending = [{"driver": k[0], "id": k[1], "type": p["type"], "orderId": p["orderId"], "sends": p["sends"]}
                   for k, p in self.pending.items()]
        return {"drivers": drivers, "tokens": self.tokens, "orders": orders, "pending": pending}


def parse_json(body):
    try:
        value = json.loads(body.decode("utf-8") or "{}")
    except (UnicodeDecodeError, ValueError):
        raise HttpError(400, "body is not JSON")
    if not isinstance(value, dict):
        raise HttpError(400, "JSON object expected")
    return value


D = Dispatch
ROUTES = [  # (method, path regex, handler, needs X-Auth-Token)
    ("POST", r"/drivers/login", D.login, False),
    ("POST", r"/drivers/logout", D.logout, True),
    ("GET", r"/orders/free", D.free_orders, True),
    ("GET", r"/drivers/acceptedOrders", D.accepted_orders, True),
    ("GET", r"/drivers/getBalance", D.get_balance, True),
    ("GET", r"/drivers/app/distanceSteps", D.distance_steps, True),
    ("GET", r"/orders/account", D.statistics, True),
    ("GET", r"/orders/dayHistory/(.+)", D.spendings, True),
    ("GET", r"/orders/(\d+)/paymentStatus", D.payment_status, True),
    ("GET", r"/orders/(\d+)", D.option, True),
    ("POST", r"/orders", D.create_order, True),
    ("POST", r"/orders/createSos", D.sos, True),
    ("POST", r"/orders/(\d+)/(book|reject|arrivalOnPlace|landPassenger|finishTrip|cancel)", D.order_action, True),
    ("PATCH", r"/orders/(\d+)/forcedReceived", D.forced_received, True),
    ("POST", r"/drivers/user/token", D.push_token, True),
    ("POST", r"/drivers/(\d+)/send", D.upload, True),
    ("GET", r"/maps/api/geocode/json", D.geocode, False),
    ("GET", r"/samples/([\w-]+\.jpg)", D.sample, False),
    ("POST", r"/control/orders", D.ctl_create, False),
    ("POST", r"/control/orders/(\d+)/update", D.ctl_update, False),
    ("POST", r"/control/orders/(\d+)/remove", D.ctl_remove, False),
    ("GET", r"/control/state", D.ctl_state, False),
]


class Handler(BaseHTTPRequestHandler):
    server_version = "DispatchStandIn/1.0"
    dispatch = None  # set in main
    do_GET = do_POST = do_PATCH = do_PUT = do_DELETE = lambda self: self.serve()

    def log_message(self, *args):
        pass  # one line per request is written in serve()

    def serve(self):
        method, url = self.command, urlsplit(self.path)
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        who, note = None, ""
        try:
            with self.dispatch.lock:
                who, payload = self.dispatch.route(method, url.path, dict(parse_qsl(url.query, keep_blank_values=True)),
                                                   self.headers, body)
            status = 200
        except HttpError as e:
            status, payload, note = e.code, {"message": e.message}, " (%s)" % e.message
        except Exception:
            status, payload = 500, {"message": "internal error"}
            note = " " + traceback.format_exc().strip().replace("\n", " | ")
        raw = isinstance(payload, bytes)  # a sample photo
        data = payload if raw else b"" if payload is None else json.dumps(payload, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        if payload is not None:
            self.send_header("Content-Type", "image/jpeg" if raw else "application/json;charset=UTF-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)
        extra = " items=%d" % len(payload) if isinstance(payload, list) else \
            " code=" + payload["code"] if isinstance(payload, dict) and payload.get("code") else ""
        log("HTTP %s %s -> %d%s%s%s" % (method, self.path, status, " driver=" + who if who else "", extra, note))


def main():
    p = argparse.ArgumentParser(description="Stand-in for the taxi dispatch server (REST + UDP + geocode).")
    p.add_argument("--http-port", type=int, default=8080)
    p.add_argument("--udp-port", type=int, default=41337)
    p.add_argument("--data-dir", default=HERE, help="folder with drivers.json, gazetteer.json, orders.json")
    p.add_argument("--upload-dir", default=None, help="where photo reports are saved (default: a new temp dir)")
    args = p.parse_args()
    upload_dir = args.upload_dir or tempfile.mkdtemp(prefix="dispatch-uploads-")
    dispatch = Dispatch(args.data_dir, upload_dir, args.udp_port)
    Handler.dispatch = dispatch
    httpd = ThreadingHTTPServer(("127.0.0.1", args.http_port), Handler)
    for target in (dispatch.udp_loop, dispatch.resend_loop):
        threading.Thread(target=target, daemon=True).start()
    log("dispatch stand-in: HTTP 127.0.0.1:%d, UDP 127.0.0.1:%d, %d drivers, %d free orders, uploads -> %s" % (
        args.http_port, args.udp_port, len(dispatch.drivers), len(dispatch.orders), upload_dir))
    try:
        httpd.serve_forever()
    except KeyboardInterrupt:
        log("stopped")


if __name__ == "__main__":
    main()
