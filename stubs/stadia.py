"""Stand-in for the Stadia Maps geocoding and routing calls of StadiaRoutingClient (not the real
service, no map data):

- geocoding/v1/search?text=...&size=1: a text "lat, lon" is that point; any other address gets a
  point of its own, the same every time, taken from the SHA-256 of its lower-cased, single-spaced
  text inside a box over central Spain (lat 39.5..41.5, lon -5.5..-2.5), so that two named places
  lie at most some 350 km apart. A text with no letter or digit finds nothing (empty features).
- route/v1 (POST, Valhalla-style body): the length of each leg between consecutive locations is
  the great-circle distance (haversine, Earth radius 6371 km) times a road factor of 1.3, in the
  units asked (kilometers or miles); the time is that length driven at 75 km/h for a bus (costing
  "bus"), 85 km/h otherwise.

Both need a non-blank api_key, as the real service does.
"""
import hashlib
import math
import re

from server import ApiError, route

ROAD_FACTOR = 1.3
SPEED_KMH = {"bus": 75.0}
BOX = (39.5, 41.5, -5.5, -2.5)
COORDINATES = re.compile(r"\s*(-?\d+(?:\.\d+)?)\s*,\s*(-?\d+(?:\.\d+)?)\s*")


def require_key(req):
    if not req.query.get("api_key", "").strip():
        raise ApiError(401, "unauthorized", "Invalid or missing API key.")


def point(text):
    match = COORDINATES.fullmatch(text)
    if match:
        lat, lon = float(match.group(1)), float(match.group(2))
        if -90 <= lat <= 90 and -180 <= lon <= 180:
            return lat, lon
    digest = hashlib.sha256(" ".join(text.lower().split()).encode("utf-8")).digest()
    south, north, west, east = BOX
    lat = south + (north - south) * int.from_bytes(digest[:4], "big") / 2 ** 32
    lon = west + (east - west) * int.from_bytes(digest[4:8], "big") / 2 ** 32
    return round(lat, 6), round(lon, 6)


@route("stadia", "GET", "geocoding/v1/search")
def search(req):
    require_key(req)
    text = req.query.get("text", "").strip()
    if not any(c.isalnum() for c in text):
        return {"type": "FeatureCollection", "features": []}
    lat, lon = point(text)
    feature = {"type": "Feature", "geometry": {"type": "Point", "coordinates": [lon, lat]},
               "properties": {"label": text, "name": text, "confidence": 1}}
    return {"type": "FeatureCollection", "features": [feature][:max(1, int(req.query.get("size") or 1))]}


def haversine_km(a, b):
    lat1, lon1, lat2, lon2 = map(math.radians, (a[0], a[1], b[0], b[1]))
    h = math.sin((lat2 - lat1) / 2) ** 2 + math.cos(lat1) * math.cos(lat2) * math.sin((lon2 - lon1) / 2) ** 2
    return 2 * 6371.0 * math.asin(math.sqrt(h))


@route("stadia", "POST", "route/v1")
def trip(req):
    require_key(req)
    locations = req.json.get("locations")
    if not isinstance(locations, list) or len(locations) < 2:
        raise ApiError(400, "locations", "Insufficiently specified required parameter 'locations'.")
    points = []
    for location in locations:
        try:
            lat, lon = float(location["lat"]), float(location["lon"])
        except (TypeError, KeyError, ValueError):
            raise ApiError(400, "locations", "Each location needs numeric lat and lon.")
        if not (-90 <= lat <= 90 and -180 <= lon <= 180):
            raise ApiError(400, "locations", "Location out of range.")
        points.append((lat, lon))
    costing = str(req.json.get("costing") or "auto")
    miles = req.json.get("units") in ("miles", "mi")
    speed = SPEED_KMH.get(costing, 85.0)
    legs = []
    for a, b in zip(points, points[1:]):
        km = haversine_km(a, b) * ROAD_FACTOR
        legs.append({"summary": {"length": round(km / 1.609344 if miles else km, 3), "time": round(km / speed * 3600)}})
    summary = {"length": round(sum(l["summary"]["length"] for l in legs), 3),
               "time": sum(l["summary"]["time"] for l in legs)}
    return {"trip": {"locations": [{"lat": p[0], "lon": p[1]} for p in points], "legs": legs, "summary": summary,
                     "units": "miles" if miles else "kilometers", "language": req.json.get("language", "en-US"),
                     "status": 0, "status_message": "Found route between points"}}
