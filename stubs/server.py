#!/usr/bin/env python3
"""Stand-in for the Tete Kelly app's own server, which can't be had here.

Keeps members, DMs, groups, photos, payment proofs, call signals and the seed's transactions in
memory and answers each Api call (POST, JSON) from what it was sent. Billing is not rebuilt: a
member is unpaid until an admin call (/admin/approve) approves one. The AI helper's replies are a
plain stand-in computed from the text sent.

    python3 stubs/server.py PORT [SEED]    (listens on 127.0.0.1; SEED defaults to stubs/seed.json)
"""
import base64, datetime, itertools, json, sys, threading, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path

seed = json.loads(Path(sys.argv[2] if len(sys.argv) > 2 else Path(__file__).with_name('seed.json')).read_text())
lock = threading.Lock()
ids = itertools.count(1)
members = {}     # phone -> profile
dms = []         # {id, from, to, name, text, image, ts, day}
groups = {g['id']: {'name': g['name'], 'members': [], 'messages': []} for g in seed['groups']}
files = {'/download/update.apk': ('Tete Kelly update %d' % seed['version']['version']).encode()}
proofs = []
free_day = {}    # phone -> the day its free match was used
calls = {}       # phone -> call events not yet polled
day_offset = 0   # moved on by /admin/next-day


class Refused(Exception):
    def __init__(self, status, code, message):
        self.status, self.code, self.message = status, code, message


def today():
    return (datetime.date.today() + datetime.timedelta(days=day_offset)).isoformat()


def store(data):
    path = '/files/%d' % next(ids)
    files[path] = base64.b64decode(data)
    return path


def member(phone):
    if phone not in members:
        raise Refused(404, 'unknown_member', 'Register first.')
    return members[phone]


def complete(m):
    return bool(m['bio'] and m['location'])


def upsert(b):
    m = members.setdefault(b['phone'], {'phone': b['phone'], 'bio': '', 'location': '', 'photo': '', 'approved': False})
    m.update(name=b['name'], gender=b['gender'], age=b['age'])
    return m


def edit(m, **changes):
    m.update(changes)
    return m


def between(a, b):
    return [d for d in dms if {d['from'], d['to']} == {a, b}]


def dm_send(h, b):
    me, peer = b['phone'], b['peer']
    m = members.get(me)
    if not m or not complete(m):
        raise Refused(403, 'profile_incomplete', 'Add your location and a short bio before messaging.')
    member(peer)
    if not m['approved']:
        talk = between(me, peer)
        if talk and talk[0]['day'] != today():
            raise Refused(402, 'pay_to_connect', 'Your free match has ended. Get a package to keep chatting.')
        if not talk and free_day.get(me) == today():
            raise Refused(402, 'free_match_used', "You have used today's free match. Get a package for unlimited matches.")
        if not talk:
            free_day[me] = today()
    dms.append({'id': next(ids), 'from': me, 'to': peer, 'name': m['name'], 'text': b.get('text', ''),
                'image': store(b['image']) if 'image' in b else '', 'ts': int(time.time() * 1000), 'day': today()})
    return {'ok': True}


def dm_list(h, b):
    me, last = b['phone'], {}
    for d in dms:
        if me in (d['from'], d['to']):
            last[d['to'] if d['from'] == me else d['from']] = d
    out = []
    for peer, d in sorted(last.items(), key=lambda kv: -kv[1]['id']):
        p = members[peer]
        out.append({'peer': peer, 'name': p['name'], 'photo': h.link(p['photo']), 'preview': d['text'] or 'Photo',
                    'time': time.strftime('%H:%M', time.localtime(d['ts'] / 1000))})
    return {'dms': out}


def messages(h, rows, after):
    return {'messages': [dict(r, image=h.link(r['image'])) for r in rows if r['id'] > after]}


def group_send(h, b):
    groups[b['group']]['messages'].append({'id': next(ids), 'from': b['phone'], 'name': b['name'], 'text': b['text'],
                                           'image': '', 'ts': int(time.time() * 1000)})
    return {'ok': True}


def group_join(h, b):
    if b['phone'] not in groups[b['group']]['members']:
        groups[b['group']]['members'].append(b['phone'])
    return {'ok': True}


def chat(h, b):
    text = b['text'].strip()
    replies = ['Hi %s! You said: "%s". Tell me more.' % (b['name'], text)]
    if any(w in text.lower() for w in ('pay', 'package', 'price')):
        replies.append('Packages: ' + ', '.join('%s %s' % (p['name'], p['price']) for p in seed['packages'])
                       + '. Send your payment proof here as an image.')
    return {'replies': replies}


def proof(h, b):
    proofs.append({'phone': b['phone'], 'name': b['name'], 'image': store(b['image'])})
    return {'replies': ['Thanks %s, your payment proof (%d bytes) is in. An admin will review it.'
                        % (b['name'], len(files[proofs[-1]['image']]))]}


def transactions(h, b):
    if b['phone'] not in seed['admins']:
        raise Refused(403, 'forbidden', 'Admins only.')
    return {'transactions': seed['transactions']}


def approve(h, b):
    member(b['phone'])['approved'] = True
    return {'ok': True}


def next_day(h, b):
    global day_offset
    day_offset += 1
    return {'day': today()}


def call(h, b):
    calls.setdefault(b['peer'], []).append({'from': b['phone'], 'name': b['name'], 'event': b['event']})
    return {'ok': True}


ROUTES = {
    '/register': lambda h, b: {'member': h.view(upsert(b))},
    '/me': lambda h, b: {'member': h.view(member(b['phone']))},
    '/profile': lambda h, b: {'member': h.view(edit(upsert(b), bio=b['bio'], location=b['location']))},
    '/photo': lambda h, b: {'member': h.view(edit(member(b['phone']), photo=store(b['image'])))},
    '/free-match': lambda h, b: {'remaining': free_day.get(b['phone']) != today()},
    '/discover': lambda h, b: {'members': [h.view(m) for p, m in members.items() if p != b['phone'] and complete(m)]
                               if b['phone'] in members and complete(members[b['phone']]) else []},
    '/stats/access': lambda h, b: {'admin': b['phone'] in seed['admins']},
    '/stats/transactions': transactions,
    '/packages': lambda h, b: {'packages': seed['packages']},
    '/chat': chat,
    '/proof': proof,
    '/dms': dm_list,
    '/dm/send': dm_send,
    '/dm/messages': lambda h, b: messages(h, between(b['phone'], b['peer']), b['after']),
    '/groups': lambda h, b: {'groups': [{'id': i, 'name': g['name'], 'joined': b['phone'] in g['members']} for i, g in groups.items()]},
    '/groups/join': group_join,
    '/groups/send': group_send,
    '/groups/messages': lambda h, b: messages(h, groups[b['group']]['messages'], b['after']),
    '/groups/members': lambda h, b: {'members': [h.view(members[p]) for p in groups[b['group']]['members'] if p in members]},
    '/call': call,
    '/call/poll': lambda h, b: {'events': calls.pop(b['phone'], [])},
    '/version': lambda h, b: dict(seed['version'], url=h.link('/download/update.apk')),
    '/announcement': lambda h, b: seed['announcement'],
    '/admin/approve': approve,
    '/admin/next-day': next_day,
}


class Handler(BaseHTTPRequestHandler):
    def link(self, path):
        return 'http://%s%s' % (self.headers['Host'], path) if path else ''

    def view(self, m):
        return dict(m, photo=self.link(m['photo']), profileComplete=complete(m))

    def do_POST(self):
        body = json.loads(self.rfile.read(int(self.headers.get('Content-Length', 0))) or b'{}')
        route = ROUTES.get(self.path)
        status, out = 404, {'error': 'not_found', 'message': self.path}
        if route:
            with lock:
                try:
                    status, out = 200, route(self, body)
                except Refused as e:
                    status, out = e.status, {'error': e.code, 'message': e.message}
        self.send(status, json.dumps(out).encode(), 'application/json')

    def do_GET(self):
        data = files.get(self.path)
        self.send(200, data, 'application/octet-stream') if data is not None else self.send(404, b'', 'text/plain')

    def send(self, status, data, kind):
        self.send_response(status)
        self.send_header('Content-Type', kind)
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, *args):
        pass


if __name__ == '__main__':
    ThreadingHTTPServer(('127.0.0.1', int(sys.argv[1])), Handler).serve_forever()
