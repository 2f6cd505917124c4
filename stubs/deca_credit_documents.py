"""Stand-in for the refusal of a prepaid DeCA sheet (contract vultor-creditos-documento-v1) on
create_document.php and create_canarias_document.php: a credit sheet (a body with request_id) that
the company can't pay, or that the server refuses for any other reason before making it, is answered
with the contract's definitive rejection, which names the company, account, request id and the
SHA-256 of the exact body sent, so the program can close the attempt without a second charge. The
sheets themselves are made by deca_documents.create, which this module wraps in place so that every
route making a sheet (deca_documents, deca_services) answers the same way.
"""
import hashlib

import deca_documents
from server import ApiError

make_sheet = deca_documents.create


def create(req, canarias):
    """deca_documents.create, whose refusals of a credit sheet carry the contract's rejection proof."""
    try:
        return make_sheet(req, canarias)
    except ApiError as error:
        request_id = str(req.json.get("request_id", "")) if 400 <= error.status < 500 else ""
        if request_id:
            error.body.update(contract="vultor-creditos-documento-v1", outcome="rejected", definitive=True,
                              no_commit=True, http_status=error.status, request_id=request_id,
                              company_id=req.member()["company_id"], account_id=int(req.json.get("account_id") or 0),
                              request_body_sha256=hashlib.sha256(req.body).hexdigest())
        raise


deca_documents.create = create
