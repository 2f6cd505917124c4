"""Stand-in for the vehicle marketplace on marketplace.example (not the real site), the API that
VehicleMarketplaceClient calls under /api/ventas/: sign in with a DeCa Viajeros or DeCa Mercancías
account (a company member signs in for the company), browse and filter the listings a page at a
time, "Mis anuncios", publish with up to 8 photos (multipart), edit, withdraw, and the uploaded
photos under /api/ventas/uploads/. Listings and photos are kept in the "marketplace" Db."""
import base64
import json
import re
import secrets

from server import ApiError, Raw, check_password, db, now, ok, route

PAGE_SIZE = 12
FIELDS = ("type", "title", "price", "brand", "model", "year", "kilometres", "fuel", "transmission", "province",
          "town", "description", "seller_name", "phone", "whatsapp", "email")
FLAGS = ("allow_calls", "allow_whatsapp", "allow_email")


@route("marketplace", "POST", "api/ventas/login.php")
def login(req):
    email, password = req.text("email").lower(), req.text("password")
    for backend, product in (("deca", "deca"), ("truck", "decatruck")):
        account = db(backend).first("accounts", email=email)
        if account and check_password(password, account["password"]):
            membership = db(backend).first("memberships", account_id=account["id"], active=True)
            company_id = membership["company_id"] if membership else 0
            token = secrets.token_urlsafe(32)
            user = {"id": account["id"] if not company_id else 0, "name": account.get("full_name", ""),
                    "email": account["email"], "phone": account.get("phone", ""), "company_id": company_id,
                    "product": product if company_id else "", "account_id": account["id"]}
            if company_id:
                user["name"] = db(backend).get("companies", company_id).get("legal_name", user["name"])
            req.db.table("tokens")[token] = user
            return ok(token=token, user=user)
    raise ApiError(401, "invalid_credentials", "Correo o contraseña incorrectos.")


def session(req):
    user = req.db.table("tokens").get(req.token())
    if user is None:
        raise ApiError(401, "unauthorized", "Vuelve a iniciar sesión en el mercado.")
    return user


def owned(listing, user):
    if user["company_id"]:
        return listing["owner_company_id"] == user["company_id"] and listing["owner_product"] == user["product"]
    return listing["user_id"] == user["id"] and not listing["owner_company_id"]


def public(listing):
    return {k: v for k, v in listing.items() if k != "photo_files"}


@route("marketplace", "GET", "api/ventas/listings.php")
def listings(req):
    query, page = req.text("q").lower(), max(1, req.int("page", 1))
    found = [r for r in reversed(req.db.rows("listings"))
             if all(not req.text(f) or r[f] == req.text(f) for f in ("type", "province", "fuel"))
             and (not query or query in " ".join(str(r[f]) for f in ("title", "brand", "model", "town", "description")).lower())]
    items = found[(page - 1) * PAGE_SIZE:page * PAGE_SIZE]
    return ok(items=[public(r) for r in items], page=page, has_more=len(found) > page * PAGE_SIZE)


@route("marketplace", "GET", "api/ventas/mine.php")
def mine(req):
    user = session(req)
    return ok(items=[public(r) for r in reversed(req.db.rows("listings")) if owned(r, user)])


def multipart(req):
    """The JSON "listing" part and the photos of a multipart/form-data body."""
    match = re.search(r'boundary="?([^";]+)"?', req.headers.get("Content-Type") or "")
    if not match:
        return req.json, None
    fields, photos = None, []
    for part in req.body.split(b"--" + match.group(1).encode())[1:-1]:
        head, _, content = part.strip(b"\r\n").partition(b"\r\n\r\n")
        name = re.search(rb'name="([^"]+)"', head)
        if name and name.group(1) == b"listing":
            fields = json.loads(content.decode("utf-8"))
        elif name and name.group(1) == b"photos[]":
            photos.append(content)
    return fields or {}, photos


def check(fields, photos):
    if fields.get("type") not in ("bus", "car"):
        raise ApiError(422, "invalid_type", "Selecciona autocar/autobús o coche.")
    if not 6 <= len(str(fields.get("title", "")).strip()) <= 180:
        raise ApiError(422, "invalid_title", "El título debe tener entre 6 y 180 caracteres.")
    try:
        if float(fields.get("price")) <= 0:
            raise ValueError
    except (TypeError, ValueError):
        raise ApiError(422, "invalid_price", "Indica un precio válido mayor que cero.")
    if photos is not None:
        if len(photos) > 8 or sum(len(p) for p in photos) > 16 * 1024 * 1024:
            raise ApiError(422, "too_many_photos", "Puedes incluir un máximo de 8 fotos y 16 MB.")
        for photo in photos:
            if not (photo.startswith(b"\xff\xd8") or photo.startswith(b"\x89PNG")) or len(photo) > 8 * 1024 * 1024:
                raise ApiError(422, "invalid_photo", "Las fotos deben ser JPG o PNG de hasta 8 MB.")


def store_photos(req, photos):
    names = []
    for photo in photos:
        name = secrets.token_hex(12) + (".png" if photo.startswith(b"\x89PNG") else ".jpg")
        req.db.table("photos")[name] = base64.b64encode(photo).decode("ascii")
        names.append(name)
    return names


def apply(listing, fields, req, photos):
    for f in FIELDS:
        listing[f] = str(fields.get(f, listing.get(f, ""))).strip()
    for f in FLAGS:
        listing[f] = bool(fields.get(f, listing.get(f, False)))
    # Prices are kept as an amount with two decimals.
    listing["price"] = "%.2f" % float(listing["price"])
    if photos is not None:
        for name in listing.get("photo_files", []):
            req.db.table("photos").pop(name, None)
        listing["photo_files"] = store_photos(req, photos)
        listing["photos"] = ["/api/ventas/uploads/" + n for n in listing["photo_files"]]


@route("marketplace", "POST", "api/ventas/listings.php")
def create(req):
    user = session(req)
    fields, photos = multipart(req)
    check(fields, photos or [])
    listing = {"user_id": user["id"], "owner_company_id": user["company_id"], "owner_product": user["product"],
               "created_at": now(), "photos": [], "photo_files": []}
    apply(listing, fields, req, photos or [])
    return ok(id=req.db.insert("listings", listing)["id"])


def own_listing(req, user, listing_id):
    listing = req.db.get("listings", listing_id)
    if listing is None or not owned(listing, user):
        raise ApiError(404, "not_found", "El anuncio no existe o no es tuyo.")
    return listing


@route("marketplace", "POST", "api/ventas/update.php")
def update(req):
    user = session(req)
    fields, photos = multipart(req)
    listing = own_listing(req, user, fields.get("id"))
    check(dict(listing, **fields), photos)
    apply(listing, fields, req, photos)
    return ok(id=listing["id"])


@route("marketplace", "POST", "api/ventas/delete.php")
def delete(req):
    listing = own_listing(req, session(req), req.int("id"))
    for name in listing.get("photo_files", []):
        req.db.table("photos").pop(name, None)
    req.db.delete("listings", listing["id"])
    return ok()


@route("marketplace", "GET", re.compile(r"api/ventas/uploads/([0-9a-f]+\.(?:jpg|png))"))
def upload(req):
    name = req.match.group(1)
    stored = req.db.table("photos").get(name)
    if stored is None:
        raise ApiError(404, "not_found", "Esa foto no existe.")
    return Raw(base64.b64decode(stored), "image/png" if name.endswith(".png") else "image/jpeg")
