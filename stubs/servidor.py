#!/usr/bin/env python3
"""Stand-in for the store's server, which can't be had here: serves the app's API from a JSON file,
read on every request and written back on every change.  python3 stubs/servidor.py FILE [PORT]"""
import json
import os
import re
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer

ARQUIVO = sys.argv[1]
SEM_IMPRESSAO = {"erro": "Impressão não encontrada"}


def ler():
    with open(ARQUIVO, encoding="utf-8") as f:
        d = json.load(f)
    jobs = d.setdefault("impressoes", [])
    pedidos_com_job = {j["pedido"] for j in jobs}
    novos = [p for p in d["pedidos"] if p["id"] not in pedidos_com_job]
    for p in novos:  # cada pedido ganha um trabalho de impressão ao ser visto
        jobs.append({"id": max([j["id"] for j in jobs], default=0) + 1, "pedido": p["id"],
                     "dispositivo": None, "feito": False})
    if novos:
        gravar(d, None)
    return d


def gravar(d, resposta):
    with open(ARQUIVO + ".tmp", "w", encoding="utf-8") as f:
        json.dump(d, f, ensure_ascii=False, indent=1)
    os.replace(ARQUIVO + ".tmp", ARQUIVO)
    return 200, resposta


def achar(itens, id_):
    return next((i for i in itens if i["id"] == id_), None)


def reservar(d, c, j):
    if j["dispositivo"] not in (None, c["dispositivo"]):
        return 200, {"ok": False}
    j["dispositivo"] = c["dispositivo"]
    return gravar(d, {"ok": True})


def concluir(d, c, j):
    if c["ok"]:
        j["feito"] = True
    else:
        j["dispositivo"] = None
    return gravar(d, {"ok": True})


def mudar_status(d, c, p):
    if p is None:
        return 404, {"erro": "Pedido não encontrado"}
    if p["status"] != c["de"]:
        return 409, {"erro": f"O pedido #{p['codigo']} mudou: agora está {p['status']}."}
    p["status"] = c["para"]
    return gravar(d, {"ok": True})


def job(f):
    def com_job(d, c, id_):
        j = achar(d["impressoes"], id_)
        return f(d, c, j) if j else (404, SEM_IMPRESSAO)
    return com_job


# (método, caminho, função); em /lojas/{loja}/... a loja tem de ser a do arquivo
ROTAS = [
    ("GET", r"/equipe/papel", lambda d, c: (200, {"papel": d["papel"]})),
    ("GET", r"/loja", lambda d, c: (200, d["loja"])),
    ("GET", r"/lojas/(\d+)", lambda d, c: (200, d["loja"])),
    ("GET", r"/lojas/(\d+)/pedidos", lambda d, c: (200, [p for p in d["pedidos"]
                                                          if p["status"] not in ("Concluído", "Cancelado")])),
    ("GET", r"/lojas/(\d+)/impressoes", lambda d, c: (200, [j["id"] for j in d["impressoes"]
                                                             if not j["feito"] and not j["dispositivo"]])),
    ("GET", r"/lojas/(\d+)/impressoes/(\d+)", job(lambda d, c, j: (200, achar(d["pedidos"], j["pedido"])))),
    ("POST", r"/impressoes/(\d+)/reserva", job(reservar)),
    ("POST", r"/impressoes/(\d+)/conclusao", job(concluir)),
    ("POST", r"/lojas/(\d+)/pedidos/(\d+)/status", lambda d, c, id_: mudar_status(d, c, achar(d["pedidos"], id_))),
]


class Servidor(BaseHTTPRequestHandler):
    def do_GET(self):
        corpo = json.loads(self.rfile.read(int(self.headers.get("Content-Length") or 0)) or b"{}")
        d = ler()
        codigo, resposta = 404, {"erro": "Caminho desconhecido"}
        for metodo, padrao, funcao in ROTAS:
            m = re.fullmatch(padrao, self.path)
            if m and metodo == self.command:
                ids = [int(g) for g in m.groups()]
                if padrao.startswith("/lojas/") and ids.pop(0) != d["loja"]["id"]:
                    resposta = {"erro": "Loja não encontrada"}
                else:
                    codigo, resposta = funcao(d, corpo, *ids)
        texto = json.dumps(resposta, ensure_ascii=False).encode("utf-8")
        self.send_response(codigo)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(texto)))
        self.end_headers()
        self.wfile.write(texto)

    do_POST = do_GET


if __name__ == "__main__":
    porta = int(sys.argv[2]) if len(sys.argv) > 2 else 8080
    HTTPServer(("localhost", porta), Servidor).serve_forever()
