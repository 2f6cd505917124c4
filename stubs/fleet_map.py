"""Stand-in for the live fleet map's outside services (not the real ones):

- fleet_locations.php on the DeCa Viajeros backend: a company member's phone posts its GPS fix for
  a service (POST) and the desktop reads the latest fix of each service of the last 24 h (GET,
  read by DecaApiClient.fleetLocations);
- map tiles (tile.openstreetmap.org/{z}/{x}/{y}.png): plain generated PNG images, one colour per
  tile with a darker edge, no cartography;
- street lookup (photon.komoot.io/reverse): a made-up street named after the coordinates' grid
  cell, so each place answers the same street every time.
"""
import re
import struct
import time
import zlib
from datetime import datetime, timezone

from server import ApiError, Raw, ok, route


def iso(ms):
    return datetime.fromtimestamp(ms / 1000, timezone.utc).replace(microsecond=0).isoformat().replace("+00:00", "Z")


def number(req, name, low, high, required=True):
    value = req.value(name)
    if value is None and not required:
        return None
    try:
        value = float(value)
    except (TypeError, ValueError):
        raise ApiError(422, "invalid_" + name, "El campo %s no es un número válido." % name)
    if not low <= value <= high:
        raise ApiError(422, "invalid_" + name, "El campo %s está fuera de rango." % name)
    return value


@route("deca", "POST", "fleet_locations.php")
def report_location(req):
    membership = req.member()
    account = req.account()
    plate = req.text("vehicle_plate")
    source_id, service_id = req.int("source_id"), req.int("service_id", req.int("source_id"))
    if not plate or source_id <= 0:
        raise ApiError(422, "invalid_position", "Indica el servicio y la matrícula.")
    now_ms = int(time.time() * 1000)
    captured = req.int("captured_at_ms", now_ms)
    # Whole seconds, so the ISO time and the milliseconds name the same instant.
    captured -= captured % 1000
    row = {"company_id": membership["company_id"], "service_id": service_id, "source_id": source_id,
           "driver_membership_id": membership["id"], "driver_name": account.get("full_name", ""),
           "vehicle_plate": plate, "latitude": number(req, "latitude", -90, 90),
           "longitude": number(req, "longitude", -180, 180), "heading": number(req, "heading", 0, 360, False),
           "speed": number(req, "speed", 0, 100, False), "accuracy": number(req, "accuracy", 0, 250, False),
           "captured_at_ms": captured, "captured_at": iso(captured), "received_at": iso(now_ms - now_ms % 1000)}
    stored = req.db.insert("fleet_locations", row)
    return ok(id=stored["id"])


@route("deca", "GET", "fleet_locations.php")
def fleet_locations(req):
    company_id = req.member()["company_id"]
    now_ms = int(time.time() * 1000)
    latest = {}
    for row in req.db.rows("fleet_locations", company_id=company_id):
        if row["captured_at_ms"] >= now_ms - 86_400_000:
            key = row["source_id"]
            if key not in latest or row["captured_at_ms"] >= latest[key]["captured_at_ms"]:
                latest[key] = row
    positions = [{k: v for k, v in row.items() if k not in ("id", "company_id") and v is not None}
                 for row in latest.values()]
    return ok(fleet_location_api_version=1, company_id=company_id, server_time_ms=now_ms, positions=positions)


def png(width, height, pixel):
    """A PNG image (8-bit RGB) whose colour at (x, y) is pixel(x, y)."""
    rows = b"".join(b"\x00" + b"".join(bytes(pixel(x, y)) for x in range(width)) for y in range(height))

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xFFFFFFFF)

    header = struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0)
    return b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", header) + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b"")


TILE_CACHE = {}


@route("tiles", "GET", re.compile(r"(\d+)/(\d+)/(\d+)\.png"))
def tile(req):
    zoom, x, y = (int(v) for v in req.match.groups())
    if zoom > 19 or x >= 2 ** zoom or y >= 2 ** zoom:
        raise ApiError(404, "not_found", "No existe esa tesela.")
    light = (x + y) % 2 == 0
    fill = (232, 238, 228) if light else (220, 229, 236)
    edge = (170, 182, 190)
    if light not in TILE_CACHE:
        TILE_CACHE[light] = png(256, 256, lambda px, py: edge if px in (0, 255) or py in (0, 255) else fill)
    return Raw(TILE_CACHE[light], "image/png", headers={"Cache-Control": "max-age=86400"})


@route("photon", "GET", "reverse")
def reverse(req):
    latitude, longitude = number(req, "lat", -90, 90), number(req, "lon", -180, 180)
    # About 500 m cells: one street per cell, the house number from the position inside it.
    cell_lat, cell_lon = int((latitude + 90) * 200), int((longitude + 180) * 200)
    street = "Calle %d-%d" % (cell_lat, cell_lon)
    house = str(1 + int(((latitude + 90) * 200 % 1) * 99))
    feature = {"type": "Feature", "geometry": {"type": "Point", "coordinates": [longitude, latitude]},
               "properties": {"osm_key": "highway", "name": street, "street": street, "housenumber": house,
                              "postcode": "%05d" % ((cell_lat * 7 + cell_lon) % 100000),
                              "city": "Localidad de pruebas", "country": "España"}}
    return {"type": "FeatureCollection", "features": [feature]}
