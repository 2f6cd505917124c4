"""Stand-in for the fiscal endpoints of DeCa Viajeros (fleet-portal.example /deca/api/):
client_billing_details.php (a client's fiscal card, read by DecaApiClient.clientBillingDetails
and saveClientBillingDetails) and fiscal_setup.php (the company's VERI*FACTU certificate, read by
DecaApiClient.fiscalSetup). The card is kept per company and client, bound to the client's tax
id in the company's ops snapshot, with a revision that each save must name. The certificate is
opened with keytool and its password, its subject, expiry and SHA-256 fingerprint kept (never
the file or the password); sending records to the AEAT is not part of this stand-in. Not the
real service."""
import base64
import hashlib
import json
import os
import re
import subprocess
import tempfile
from datetime import datetime

from deca_services import ops, paid_member
from server import ApiError, now, ok, route

CENTERS = ("accounting_office", "managing_body", "processing_unit")


def client_of(req, company_id, client_id):
    client = next((c for c in ops(req, company_id)["clients"] if int(c.get("id", 0)) == client_id), None)
    if client is None:
        raise ApiError(404, "client_not_found", "No existe ese cliente en esta empresa.")
    return client


def card_json(req, company_id, client):
    card = req.db.first("client_billing_details", company_id=company_id, client_id=int(client["id"]))
    tax_id = str(client.get("tax_id", ""))
    return {"client_billing_details_version": 1, "company_id": company_id, "client_id": int(client["id"]),
            "client_name": str(client.get("name", "")), "client_tax_id": tax_id,
            "stored_tax_id": card["tax_id"] if card else tax_id, "revision": card["revision"] if card else "",
            "details": card["details"] if card else {"recipient_type": "business", "customer": {}, "dir3": {}},
            "updated_at": card["updated_at"] if card else "", "client_email": str(client.get("email", "")),
            "client_phone": str(client.get("phone", "")), "client_address": str(client.get("address", ""))}


@route("deca", "GET", "client_billing_details.php")
def load_card(req):
    company_id = paid_member(req)["company_id"]
    return ok(**card_json(req, company_id, client_of(req, company_id, req.int("client_id"))))


@route("deca", "POST", "client_billing_details.php")
def save_card(req):
    company_id = paid_member(req)["company_id"]
    client = client_of(req, company_id, req.int("client_id"))
    details = req.value("details")
    if not isinstance(details, dict) or details.get("recipient_type") not in ("business", "individual", "public"):
        raise ApiError(422, "invalid_details", "La ficha enviada no es válida.")
    card = req.db.first("client_billing_details", company_id=company_id, client_id=int(client["id"]))
    if req.text("expected_revision") != (card["revision"] if card else ""):
        raise ApiError(409, "revision_conflict", "La ficha ha cambiado desde que la abriste. Vuelve a consultarla.")
    if req.text("expected_client_tax_id") != str(client.get("tax_id", "")):
        raise ApiError(409, "tax_id_changed", "El NIF del cliente ha cambiado. Vuelve a consultar la ficha.")
    if card is None:
        card = req.db.insert("client_billing_details", {"company_id": company_id, "client_id": int(client["id"])})
    card.update(details=details, tax_id=str(client.get("tax_id", "")), updated_at=now(),
                revision=hashlib.sha256(json.dumps([details, now(), card["id"]], sort_keys=True).encode()).hexdigest())
    return ok(**card_json(req, company_id, client))


def setup_of(req, company_id):
    company = req.db.get("companies", company_id)
    row = req.db.first("fiscal_setups", company_id=company_id)
    state = "inactive" if row is None else (
        "certificate_expired" if row["certificate"]["expires_on"] < now()[:10] else "active")
    return {"ok": True, "fiscal_setup_api_version": 1, "company_id": company_id, "setup": {
        "issuer_tax_id": str(company.get("tax_id", "")).strip().upper(), "issuer_name": company.get("legal_name", ""),
        "state": state, "revision": row["revision"] if row else 0, "infrastructure_ready": True,
        "worker_healthy": True, "can_activate": True, "certificate": row["certificate"] if row else None,
        "activated_at": row["activated_at"] if row else None}}


def read_certificate(data, password):
    """Subject, expiry and SHA-256 fingerprint of the first entry of a PKCS#12, via keytool."""
    with tempfile.TemporaryDirectory() as folder:
        path = os.path.join(folder, "certificate.p12")
        with open(path, "wb") as f:
            f.write(data)
        listing = subprocess.run(["keytool", "-J-Duser.language=en", "-J-Duser.timezone=UTC", "-list", "-v",
                                  "-storetype", "PKCS12", "-keystore", path, "-storepass:env", "STOREPASS"],
                                 capture_output=True, text=True, env=dict(os.environ, STOREPASS=password))
    owner = re.search(r"^Owner: (.+)$", listing.stdout, re.M)
    until = re.search(r"until: \w{3} (\w{3} \d{2}) [\d:]+ \w+ (\d{4})", listing.stdout)
    digest = re.search(r"SHA256: ([0-9A-F:]{95})", listing.stdout)
    if listing.returncode != 0 or not (owner and until and digest):
        raise ApiError(422, "certificate_unreadable", "No se pudo abrir el certificado con esa contraseña.")
    expires = datetime.strptime(until.group(1) + " " + until.group(2), "%b %d %Y").date().isoformat()
    return {"subject": owner.group(1)[:500], "expires_on": expires, "fingerprint": digest.group(1).replace(":", "").lower()}


@route("deca", "GET", "fiscal_setup.php")
def load_setup(req):
    return setup_of(req, paid_member(req)["company_id"])


@route("deca", "POST", "fiscal_setup.php")
def save_setup(req):
    company_id = req.member(owner=True)["company_id"]
    paid_member(req)
    current = setup_of(req, company_id)["setup"]
    action = req.text("action")
    if action != ("replace_certificate" if current["activated_at"] else "activate"):
        raise ApiError(409, "setup_changed", "La configuración ha cambiado. Actualiza el estado antes de continuar.")
    if req.int("revision") != current["revision"] or req.text("expected_issuer_tax_id") != current["issuer_tax_id"]:
        raise ApiError(409, "setup_changed", "La configuración ha cambiado. Actualiza el estado antes de continuar.")
    if req.value("confirm_authority") is not True or req.value("confirm_production") is not True:
        raise ApiError(422, "confirmation_required", "Confirma tu autorización y la activación del envío a la AEAT.")
    try:
        data = base64.b64decode(req.text("certificate_base64"), validate=True)
    except ValueError:
        raise ApiError(422, "certificate_unreadable", "El certificado no es válido.")
    certificate = read_certificate(data, str(req.value("password", "")))
    row = req.db.first("fiscal_setups", company_id=company_id) or req.db.insert(
        "fiscal_setups", {"company_id": company_id, "revision": 0, "activated_at": now()})
    row.update(certificate=certificate, revision=row["revision"] + 1)
    return setup_of(req, company_id)
