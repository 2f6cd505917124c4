"""Stand-in for the fiscal endpoints of DeCa Viajeros (fleet-portal.example /deca/api/):
client_billing_details.php (a client's fiscal card, read by DecaApiClient.clientBillingDetails
and saveClientBillingDetails) and fiscal_setup.php (the company's VERI*FACTU certificate, read by
DecaApiClient.fiscalSetup). The card is kept per company and client, bound to the client's tax
id in the company's ops snapshot, with a revision that each save must name. The certificate is
opened with keytool and its password, its subject, expiry and SHA-256 fingerprint kept (never
the file or the password); sending records to the AEAT is not part of this stand-in.
face_submissions.php keeps, per invoice, the guard of a FACe submission (reserve, begin the
attempt, record FACe's response or a recovered one). The FACe web services themselves
(ws.face.gob.es, se-ws-face.redsara.es: POST /proveedores/v1/factura) get a stand-in that reads
the SOAP request and its Facturae file, registers the invoice and answers signed with its own
key (openssl), which the program refuses, as it must, since it is not FACe's pinned certificate.
Not the real services."""
import base64
import hashlib
import json
import os
import re
import secrets
import subprocess
import tempfile
import xml.etree.ElementTree as ET
from datetime import datetime, timedelta, timezone
from xml.sax.saxutils import escape

import server
from deca_billing import company_invoice
from deca_services import ops
from server import ApiError, Mount, Raw, now, ok, paid_member, route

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


def guard_of(req, company_id, invoice_id):
    row = req.db.first("face_guards", company_id=company_id, invoice_id=invoice_id)
    if row and row["state"] == "reserved" and row["reserved_at"] < (
            datetime.now(timezone.utc) - timedelta(minutes=10)).isoformat():
        req.db.delete("face_guards", row["id"])
        row = None
    return row


def guard_json(company_id, invoice_id, row, **extra):
    fields = {"face_guard_version": 1, "company_id": company_id, "invoice_id": invoice_id}
    return ok(**fields, **extra)


@route("deca", "POST", "face_submissions.php")
def face_submissions(req):
    company_id = paid_member(req)["company_id"]
    invoice_id = int(company_invoice(req, company_id)["id"])
    row = guard_of(req, company_id, invoice_id)
    action, signed = req.text("action"), req.text("signed_sha256")
    capability_ok = row is not None and row.get("capability") == req.text("capability") and row["signed_sha256"] == signed

    def decoded():
        try:
            data = base64.b64decode(req.text("response_base64"), validate=True)
        except ValueError:
            data = b""
        if not 0 < len(data) <= 2000000:
            raise ApiError(422, "invalid_response", "La respuesta FACe no es válida.")
        return data

    if action == "status":
        extra = {"state": row["state"] if row else "not_started", "signed_sha256": row["signed_sha256"] if row else ""}
        if row and row.get("response"):
            extra.update(response_base64=row["response"], response_sha256=row["response_sha256"],
                         response_recorded_at_utc=row["response_recorded_at"])
        return guard_json(company_id, invoice_id, row, **extra)
    if not re.fullmatch(r"[0-9a-f]{64}", signed):
        raise ApiError(422, "invalid_hash", "La huella de la factura firmada no es válida.")
    if action == "reserve":
        if row is not None:
            return guard_json(company_id, invoice_id, row, reserved=False, state=row["state"])
        row = req.db.insert("face_guards", {"company_id": company_id, "invoice_id": invoice_id, "state": "reserved",
                                            "signed_sha256": signed, "capability": secrets.token_hex(32),
                                            "reserved_at": datetime.now(timezone.utc).isoformat()})
        return guard_json(company_id, invoice_id, row, reserved=True, capability=row["capability"])
    if action == "begin_attempt":
        claimed = capability_ok and row["state"] == "reserved"
        if claimed:
            row.update(state="attempt_started", attempt_started_at=now())
        return guard_json(company_id, invoice_id, row, claimed=claimed)
    if action in ("record_response", "record_response_recovery"):
        recovery = action == "record_response_recovery"
        allowed = row is not None and row["state"] == "attempt_started" and row["signed_sha256"] == signed and (
            not row.get("response") if recovery else capability_ok)
        if not allowed:
            raise ApiError(409, "attempt_mismatch", "No hay un intento de envío de esta firma que pueda guardar la respuesta.")
        data = decoded()
        digest = hashlib.sha256(data).hexdigest()
        if row.get("response") and row["response_sha256"] != digest:
            raise ApiError(409, "response_exists", "Ya hay otra respuesta guardada para este envío.")
        row.update(response=base64.b64encode(data).decode(), response_sha256=digest, response_recorded_at=now(),
                   evidence_unverified=recovery)
        return guard_json(company_id, invoice_id, row, recorded=True, response_sha256=digest,
                          **({"evidence_unverified": True} if recovery else {}))
    raise ApiError(422, "invalid_action", "Acción no válida.")


# The FACe web services: the stand-in signs its answers with a key of its own, made once per run.
server.MOUNTS += [Mount("ws.face.gob.es", "/", "face", "face"), Mount("se-ws-face.redsara.es", "/", "face", "face-test")]
SOAP = "http://schemas.xmlsoap.org/soap/envelope/"
WSSE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd"
WSU = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd"
DS = "http://www.w3.org/2000/09/xmldsig#"
EXC = "http://www.w3.org/2001/10/xml-exc-c14n#"
NAMESPACES = {"ws.face.gob.es": "https://webservice.face.gob.es/facturasrcf2",
              "se-ws-face.redsara.es": "https://se-face-webservice.redsara.es/facturasrcf2"}
SIGNER = {}


def signer():
    if not SIGNER:
        folder = tempfile.mkdtemp(prefix="face-stand-in-")
        key, cert = os.path.join(folder, "key.pem"), os.path.join(folder, "cert.pem")
        subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", key, "-out", cert,
                        "-days", "365", "-subj", "/CN=FACe stand-in"], check=True, capture_output=True)
        der = subprocess.run(["openssl", "x509", "-in", cert, "-outform", "DER"], check=True, capture_output=True).stdout
        SIGNER.update(key=key, certificate=base64.b64encode(der).decode())
    return SIGNER


def signed_envelope(body_content):
    """A SOAP envelope whose body (written in its exclusive canonical form) is signed RSA-SHA256."""
    body = ('<soapenv:Body xmlns:soapenv="%s" xmlns:wsu="%s" wsu:Id="Body-1">%s</soapenv:Body>' % (SOAP, WSU, body_content))
    digest = base64.b64encode(hashlib.sha256(body.encode()).digest()).decode()
    signed_info = ('<ds:SignedInfo xmlns:ds="%s"><ds:CanonicalizationMethod Algorithm="%s"></ds:CanonicalizationMethod>'
                   '<ds:SignatureMethod Algorithm="http://www.w3.org/2001/04/xmldsig-more#rsa-sha256"></ds:SignatureMethod>'
                   '<ds:Reference URI="#Body-1"><ds:Transforms><ds:Transform Algorithm="%s"></ds:Transform></ds:Transforms>'
                   '<ds:DigestMethod Algorithm="http://www.w3.org/2001/04/xmlenc#sha256"></ds:DigestMethod>'
                   '<ds:DigestValue>%s</ds:DigestValue></ds:Reference></ds:SignedInfo>' % (DS, EXC, EXC, digest))
    key = signer()
    value = subprocess.run(["openssl", "dgst", "-sha256", "-sign", key["key"]], input=signed_info.encode(),
                           check=True, capture_output=True).stdout
    return ('<soapenv:Envelope xmlns:soapenv="%s"><soapenv:Header><wsse:Security xmlns:wsse="%s">'
            '<wsse:BinarySecurityToken>%s</wsse:BinarySecurityToken><ds:Signature xmlns:ds="%s">%s'
            '<ds:SignatureValue>%s</ds:SignatureValue></ds:Signature></wsse:Security></soapenv:Header>%s</soapenv:Envelope>'
            % (SOAP, WSSE, key["certificate"], DS, signed_info, base64.b64encode(value).decode(), body))


def fault(code, message):
    content = "<soapenv:Fault><faultcode>%s</faultcode><faultstring>%s</faultstring></soapenv:Fault>" % (
        escape(code), escape(message))
    return Raw(signed_envelope(content), "text/xml; charset=utf-8", status=500)


def first(element, name):
    found = next((e for e in element.iter() if e.tag.rsplit("}", 1)[-1] == name), None)
    return (found.text or "").strip() if found is not None else ""


@route("face", "POST", "proveedores/v1/factura")
def face_invoice(req):
    """enviarFactura: the signed request holds the signed Facturae file; the invoice is registered
    once per issuer, series and number, and needs the three DIR3 centres of its public recipient."""
    host = (req.headers.get("Host") or "").split(":")[0].lower()
    try:
        envelope = ET.fromstring(req.body)
        request = next(e for e in envelope.iter() if e.tag.rsplit("}", 1)[-1] == "request")
        parts = [e for e in request.iter() if e.tag == "factura"]
        invoice = ET.fromstring(base64.b64decode(parts[1].text or ""))
    except (ET.ParseError, StopIteration, IndexError, ValueError):
        return fault("soapenv:Client", "La petición no contiene una factura legible.")
    if envelope.find(".//{%s}Security/{%s}Signature" % (WSSE, DS)) is None:
        return fault("soapenv:Client", "La petición no está firmada.")
    if invoice.find(".//{%s}Signature" % DS) is None:
        return fault("soapenv:Client", "La factura no está firmada.")
    centres = {first(c, "RoleTypeCode"): first(c, "CentreCode") for c in invoice.iter() if c.tag == "AdministrativeCentre"}
    if not all(centres.get(role) for role in ("01", "02", "03")):
        return fault("soapenv:Client", "Faltan la oficina contable, el órgano gestor o la unidad tramitadora (DIR3).")
    seller = next((e for e in invoice.iter() if e.tag == "SellerParty"), None)
    issuer = first(seller, "TaxIdentificationNumber") if seller is not None else ""
    number, series = first(invoice, "InvoiceNumber"), first(invoice, "InvoiceSeriesCode")
    if req.db.first("registrations", issuer=issuer, number=number, series=series):
        return fault("soapenv:Client", "La factura %s%s de %s ya está registrada." % (series, number, issuer))
    row = req.db.insert("registrations", {"issuer": issuer, "number": number, "series": series, "received_at": now()})
    registration = "%s%08d" % (datetime.now(timezone.utc).year, row["id"])
    row["registration"] = registration
    fields = "".join("<%s>%s</%s>" % (name, escape(value), name) for name, value in (
        ("numeroRegistro", registration), ("organoGestor", centres["02"]), ("unidadTramitadora", centres["03"]),
        ("oficinaContable", centres["01"]), ("identificadorEmisor", issuer), ("numeroFactura", number),
        ("serieFactura", series), ("importe", first(invoice, "InvoiceTotal")), ("fechaRecepcion", row["received_at"])))
    content = ('<web:enviarFacturaResponse xmlns:web="%s"><resultado><codigo>0</codigo><descripcion>Registrada'
               '</descripcion></resultado><factura>%s</factura></web:enviarFacturaResponse>' % (NAMESPACES[host], fields))
    return Raw(signed_envelope(content), "text/xml; charset=utf-8")
