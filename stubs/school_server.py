#!/usr/bin/env python3
"""Stand-in for the school server, which can't be had here: serves the two calls that the
students screen makes, json/stu_list.php and stm/stu_delete.php, on localhost:8080, from
students.json beside this file. Deletes are kept in memory for as long as it runs.

    python3 stubs/school_server.py
"""
import json
import os
from http.server import BaseHTTPRequestHandler, HTTPServer

with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "students.json"), encoding="utf-8") as f:
    STUDENTS = json.load(f)  # user id -> that user's students


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
        students = STUDENTS.get(str(body.get("user_id")), [])
        if self.path.endswith("/json/stu_list.php"):
            self.answer({"result": students})
        elif self.path.endswith("/stm/stu_delete.php"):
            key = (str(body.get("bran_id")), str(body.get("stu_id")))
            found = [s for s in students if (s["BRAN_ID"], s["STU_ID"]) == key]
            for s in found:
                students.remove(s)
            self.answer({"result": "OK"} if found else {"result": "NOT_FOUND", "message": "هذا الطالب غير مسجل لديك"})
        else:
            self.send_error(404)

    def answer(self, data):
        payload = json.dumps(data, ensure_ascii=False).encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(payload)))
        self.end_headers()
        self.wfile.write(payload)


if __name__ == "__main__":
    print("school server stand-in on http://localhost:8080/", flush=True)
    HTTPServer(("localhost", 8080), Handler).serve_forever()
