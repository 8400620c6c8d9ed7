#!/usr/bin/env python3
# Stands in for the servers the app talks to: the museum HTTP API (RequestApis, index.php?g=mapi&m=..&a=..),
# the update server (UpdateApis under /APPCloud/), the map tiles, images, mp3 and lrc files they link to,
# the TCP positioning server (beacon lines in, type "1"/"2" JSON out, gb2312) and the TCP push server
# (bind / heart / send_msg). Museum data is made at start-up; users, comments, etc. are really stored.
import argparse, io, json, os, re, socketserver, struct, sys, tempfile, threading, time, zipfile, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, urlsplit

ap = argparse.ArgumentParser()
ap.add_argument('--host', default='127.0.0.1')
ap.add_argument('--http-port', type=int, default=65510)
ap.add_argument('--update-port', type=int, default=65514)
ap.add_argument('--loc-port', type=int, default=50006)
ap.add_argument('--push-port', type=int, default=65513)
ap.add_argument('--data-dir', help='keeps state.json and uploads here (default: temporary, not kept)')
ap.add_argument('--latest-version', type=int, default=1, help='versionCode the update server offers')
ap.add_argument('--heart', type=float, default=20, help='push heartbeat seconds')
ARGS = ap.parse_args()
DATA = ARGS.data_dir or tempfile.mkdtemp(prefix='museum_')
os.makedirs(os.path.join(DATA, 'uploads'), exist_ok=True)
STATE_FILE = os.path.join(DATA, 'state.json') if ARGS.data_dir else None

# ---------- museum data made at start-up ----------
W, H, CORR = 4096, 3072, 1700            # map size of each floor, y of the corridor
FLOORS = {2: 1, 3: 2}                    # floor -> positioning map id
START = {2: (2050, 2800), 3: (2050, CORR)}  # entrance on 2F, stairs on 3F
STAIRS = (2050, CORR)
HALLS = [  # id, floor, name, intro, rect
    (1, 2, ('青铜器馆', 'Bronze Hall'), ('商代青铜礼器与兵器。', 'Ritual bronzes and weapons of the Shang dynasty.'), (300, 300, 1900, 1400)),
    (2, 2, ('甲骨文馆', 'Oracle Bone Hall'), ('刻有卜辞的龟甲与兽骨。', 'Turtle shells and bones carved with divinations.'), (2200, 300, 3800, 1400)),
    (3, 3, ('玉器馆', 'Jade Hall'), ('历代玉器精品。', 'Fine jades through the ages.'), (300, 300, 1900, 1400)),
    (4, 3, ('陶瓷馆', 'Ceramics Hall'), ('从彩陶到白瓷。', 'From painted pottery to white porcelain.'), (2200, 300, 3800, 1400))]
NAMES = {1: [('方鼎', 'Square Ding'), ('青铜爵', 'Bronze Jue'), ('青铜觚', 'Bronze Gu'), ('铜钺', 'Bronze Axe')],
         2: [('卜甲', 'Divination Shell'), ('卜骨', 'Divination Bone'), ('刻辞牛骨', 'Inscribed Ox Bone'), ('甲骨拓片', 'Oracle Rubbing')],
         3: [('玉璧', 'Jade Bi Disc'), ('玉琮', 'Jade Cong'), ('玉龙', 'Jade Dragon'), ('玉人', 'Jade Figure')],
         4: [('彩陶罐', 'Painted Pottery Jar'), ('白陶豆', 'White Pottery Dou'), ('青瓷壶', 'Celadon Ewer'), ('白瓷碗', 'Porcelain Bowl')]}
EX = {}
for hid, fl, hn, _, (x0, y0, x1, y1) in HALLS:
    ids = []
    for k, nm in enumerate(NAMES[hid]):
        i = len(EX) + 1
        bt = 100 * hid + (k if k == 2 else k + 1)   # exhibits 2 and 3 of a hall share one beacon number
        x = x0 + (k + 1) * (x1 - x0) // 5 - (130 if k == 2 else 0)
        lines = [(f'{nm[0]}，藏于{hn[0]}。', f'The {nm[1]} is shown in the {hn[1]}.'),
                 (f'这件{nm[0]}是本馆的重要藏品。', f'This {nm[1]} is a key piece of the collection.'),
                 (f'请留意{nm[0]}的纹饰与工艺。', f'Note the decoration and craft of the {nm[1]}.'),
                 ('感谢您的聆听。', 'Thank you for listening.')]
        EX[i] = dict(id=i, hall=hid, floor=fl, bt=bt, x=x, y=(y0 + y1) // 2 + (120 if k == 2 else 0), title=nm, lines=lines,
                     desc=(''.join(l[0] for l in lines[:3]), ' '.join(l[1] for l in lines[:3])),
                     num=f'{hid:02d}{k + 1:02d}', shop=str(hid) if k == 0 else '', base=(i * 7) % 23, dur=20 + (i * 7) % 25)
        ids.append(i)
    for n, i in enumerate(ids):
        EX[i]['pre'] = ids[n - 1] if n else 0
        EX[i]['next'] = ids[n + 1] if n + 1 < len(ids) else 0
BEACONS = {}
for e in EX.values():
    BEACONS.setdefault(e['bt'], []).append((e['floor'], e['x'], e['y']))
ROUTES = {1: ([1, 2, 4, 5, 7, 9, 10, 13, 15], ('精品路线', 'Highlights route')), 2: ([1, 5, 9, 13], ('快速路线', 'Quick route'))}
FAC = [(1, 2, ('卫生间', 'Toilet'), 600, 2400), (2, 2, ('服务台', 'Information desk'), 2050, 2600), (3, 2, ('电梯', 'Elevator'), 3500, 2400),
       (4, 3, ('卫生间', 'Toilet'), 600, 2400), (5, 3, ('咖啡厅', 'Cafe'), 3400, 2400), (6, 3, ('电梯', 'Elevator'), 3500, 2400)]
PTYPE = {1: ('文创', 'Creative'), 2: ('图书', 'Book'), 0: ('纪念品', 'Souvenir')}
PRODUCTS = [dict(id=n + 1, type=t, name=(f'{PTYPE[t][0]}{k + 1}号·{HALLS[k][2][0]}', f'{HALLS[k][2][1]} {PTYPE[t][1]} {k + 1}'),
                 desc=(f'以{HALLS[k][2][0]}藏品为题材。', f'Inspired by the {HALLS[k][2][1]}.'), price=20 + 15 * n)
            for n, (t, k) in enumerate((t, k) for t in (1, 2, 0) for k in range(3))]
MCATE = {1: ('展览', 'Exhibition'), 2: ('活动', 'Event'), 3: ('讲座', 'Lecture')}
MESSAGES = [dict(id=n + 1, type=c, title=(f'{MCATE[c][0]}：{HALLS[k][2][0]}专题', f'{MCATE[c][1]}: {HALLS[k][2][1]} special'),
                 start=f'2024-0{c + k}-01', end=f'2024-0{c + k}-28', loc=(f'{HALLS[k][1]}楼{HALLS[k][2][0]}', f'{HALLS[k][2][1]}, {HALLS[k][1]}F'))
            for n, (c, k) in enumerate((c, k) for c in (1, 2, 3) for k in (0, 2))]
ARTICLES = {1: ('博物馆简介', 'About the museum', '本馆收藏青铜器、甲骨、玉器与陶瓷。', 'The museum keeps bronzes, oracle bones, jades and ceramics.'),
            2: ('开放时间', 'Opening hours', '周二至周日 9:00-17:00，周一闭馆。', 'Tuesday to Sunday 9:00-17:00, closed on Mondays.'),
            3: ('参观须知', 'Visitor notes', '请勿触摸展品，馆内禁止吸烟。', 'Do not touch the exhibits. No smoking.'),
            4: ('讲解服务', 'Guided tours', '服务台提供人工讲解与导览机租借。', 'Guides and audio players at the information desk.'),
            5: ('交通信息', 'Getting here', '乘1路、6路公交车到博物馆站下车。', 'Take bus 1 or 6 to the Museum stop.')}
SURVEY = [('您对本次参观是否满意？', 'Did you enjoy your visit?'), ('导览讲解是否清楚？', 'Was the audio guide clear?')]

# ---------- stored state ----------
LOCK = threading.RLock()
STATE = dict(seq=0, next_dev=2, users={}, comments=[], favs=[], records=[], routes={}, feedback=[], bindings={},
         positions={}, surveys=[], uploads=[], terminals={})
if STATE_FILE and os.path.exists(STATE_FILE):
    STATE.update(json.load(open(STATE_FILE, encoding='utf-8')))


def save():
    if STATE_FILE:
        with open(STATE_FILE + '.tmp', 'w', encoding='utf-8') as f:
            json.dump(STATE, f, ensure_ascii=False)
        os.replace(STATE_FILE + '.tmp', STATE_FILE)


def seq():
    STATE['seq'] += 1
    return STATE['seq']


def now(fmt='%Y-%m-%d %H:%M:%S'):
    return time.strftime(fmt)


def new_dev():
    n = STATE['next_dev']
    STATE['next_dev'] += 1
    return 'AND%010d' % n


class ApiError(Exception):
    pass


class Html(str):
    pass


# ---------- generated files ----------
def png(w, h, rows, alpha=False):
    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    raw = b''.join(b'\0' + bytes(r) for r in rows)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6 if alpha else 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 6)) + chunk(b'IEND', b''))


class Canvas:
    def __init__(s, w, h, col):
        s.w, s.h, s.n = w, h, len(col)
        s.rows = [bytearray(bytes(col) * w) for _ in range(h)]

    def rect(s, x0, y0, x1, y1, col):
        x0, x1 = max(0, int(x0)), min(s.w, int(x1))
        for y in range(max(0, int(y0)), min(s.h, int(y1))):
            if x1 > x0:
                s.rows[y][x0 * s.n:x1 * s.n] = bytes(col) * (x1 - x0)

    def png(s):
        return png(s.w, s.h, s.rows, s.n == 4)


def colour(name):
    c = zlib.crc32(name.encode())
    return (60 + c % 160, 60 + (c >> 8) % 160, 60 + (c >> 16) % 160)


def draw_floor(cv, floor, ox, oy, sc, hall_col=None):
    """Draws floor `floor` into cv; map point (x, y) lands on ((x-ox)*sc, (y-oy)*sc)."""
    def r(x0, y0, x1, y1, col):
        cv.rect((x0 - ox) * sc, (y0 - oy) * sc, (x1 - ox) * sc + 1, (y1 - oy) * sc + 1, col)
    if hall_col is None:
        r(100, CORR - 150, W - 100, CORR + 150, (225, 220, 205))
        for _, fl, _, _, (x0, y0, x1, y1) in [h for h in HALLS if h[1] == floor]:
            r(x0, y0, x1, y1, (120, 110, 95))
            r(x0 + 12, y0 + 12, x1 - 12, y1 - 12, (238, 232, 214))
        for f in FAC:
            if f[1] == floor:
                r(f[3] - 60, f[4] - 60, f[3] + 60, f[4] + 60, (90, 150, 200))
    else:
        for hid, (x0, y0, x1, y1) in hall_col:
            r(x0, y0, x1, y1, (255, 190, 0, 110))
    return cv


CACHE = {}


def cached(key, make):
    if key not in CACHE:
        CACHE[key] = make()
    return CACHE[key]


def tile(floor, lvl, c, r):
    sc, T = lvl / 1000, 256
    cv = Canvas(T, T, (200, 196, 186) if floor == 2 else (190, 198, 200))
    draw_floor(cv, floor, c * T / sc, r * T / sc, sc)
    cv.rect(0, 0, T, 1, (170, 170, 170))
    cv.rect(0, 0, 1, T, (170, 170, 170))
    return cv.png()


def picture(name):
    big = not re.match(r'(icon|poi|fac)', name)
    w, h = (240, 180) if big else (64, 64)
    col = (0, 140, 230) if name == 'poi' else (150, 150, 150) if name == 'pois' else colour(name)
    cv = Canvas(w, h, col)
    cv.rect(w // 4, h // 4, w * 3 // 4, h * 3 // 4, tuple(min(255, v + 70) for v in col))
    return cv.png()


def mp3(seconds):
    # MPEG-1 Layer III, 32 kbit/s, 44.1 kHz, mono: 104-byte frames of silence (zero side info), 1152 samples each
    frame = b'\xff\xfb\x10\xc4' + bytes(100)
    return frame * int(seconds * 44100 / 1152 + 1)


def lrc(e, lang):
    step = e['dur'] / len(e['lines'])
    out = [f'[ti:{e["title"][lang - 1]}]']
    for n, l in enumerate(e['lines']):
        t = n * step
        out.append('[%02d:%05.2f]%s' % (t // 60, t % 60, l[0 if lang != 2 else 1]))
    return '\n'.join(out) + '\n'


def apk(ver):
    b = io.BytesIO()
    with zipfile.ZipFile(b, 'w') as z:
        z.writestr('AndroidManifest.xml', f'<manifest versionCode="{ver}"/>')
        z.writestr('classes.dex', b'dex\n035\0')
    return b.getvalue()


# ---------- API ----------
API = {}


def api(*names):
    def reg(f):
        for n in names:
            API[n] = f
        return f
    return reg


class Ctx:
    def __init__(c, p, files, base):
        c.p, c.files, c.base = p, files, base
        c.lang = 2 if p.get('language') == '2' else 1
        c.dev = p.get('device_id') or p.get('deviceno') or ''

    def text(c, t):
        return t[1] if c.lang == 2 else t[0]

    def need(c, k, typ=str):
        v = c.p.get(k, '').strip()
        if v == '':
            raise ApiError(('缺少参数 %s' % k, 'missing parameter %s' % k))
        try:
            return typ(v)
        except ValueError:
            raise ApiError(('参数 %s 无效' % k, 'bad parameter %s' % k))

    def url(c, m, a, **q):
        return f'{c.base}/index.php?g=mapi&m={m}&a={a}&language={c.lang}' + ''.join(f'&{k}={quote(str(v))}' for k, v in q.items())

    def img(c, name):
        return f'{c.base}/resource/img/{name}.png'


def exhibit(c, i):
    e = EX.get(i)
    if not e:
        raise ApiError(('展品不存在', 'no such exhibit'))
    return e


def likes(i):
    return EX[i]['base'] + sum(1 for f in STATE['favs'] if f['id'] == i)


def ex_bean(c, e, search=False):
    i, b = e['id'], c.base
    imgs = [c.img(f'ex{i}_{k}') for k in (1, 2, 3)]
    return dict(id=i, sid=i, num=e['num'], shop=e['shop'], floor=f'{e["floor"]}F', img=imgs[0] if search else imgs,
                list_img=c.img(f'icon_ex{i}'), thumb=c.img(f'icon_ex{i}'), pre=e['pre'], next=e['next'],
                islike=int(any(f['id'] == i and f['dev'] == c.dev for f in STATE['favs'])), likes=likes(i),
                title=c.text(e['title']), desc=c.text(e['desc']), blueteeth=e['bt'], lrc=f'{b}/resource/lrc/{i}_{c.lang}.lrc',
                mp3=f'{b}/resource/mp3/{i}.mp3', url=c.url('Exhibit', 'page', id=i))


def hall_bean(c, h):
    hid, fl, name, intro, (x0, y0, x1, y1) = h
    return dict(sid=hid, title=c.text(name), desc=c.text(intro), floor=fl, num=str(sum(1 for e in EX.values() if e['hall'] == hid)),
                img=c.img(f'hall{hid}'), thumb=c.img(f'icon_hall{hid}'), url=c.url('exhibition', 'panorama', id=hid),
                x=(x0 + x1) // 2, y=(y0 + y1) // 2)


def floor_of(c, key='floor'):
    f = c.need(key, int)
    if f not in FLOORS:
        raise ApiError(('楼层不存在', 'no such floor'))
    return f


@api('exhibition/index')
def exhibitions(c):
    return [hall_bean(c, h) for h in HALLS]


@api('exhibit/index')
def exhibits(c):
    hid = c.p.get('id')
    if hid and not any(str(h[0]) == hid for h in HALLS):
        raise ApiError(('展厅不存在', 'no such hall'))
    return [ex_bean(c, e) for e in EX.values() if not hid or str(e['hall']) == hid]


@api('exhibit/detail')
def ex_detail(c):
    return ex_bean(c, exhibit(c, c.need('id', int)))


@api('exhibit/recommend')
def ex_recommend(c):
    return [ex_bean(c, e) for e in sorted(EX.values(), key=lambda e: -likes(e['id']))[:6]]


@api('exhibit/search')
def ex_search(c):
    k = c.need('keyword').lower()
    return [ex_bean(c, e, True) for e in EX.values() if any(k in s.lower() for s in (*e['title'], *e['desc'], e['num']))]


@api('exhibit/exhibit_byblueteeth')
def ex_by_no(c):
    n = c.need('blueteeth', int)
    return [ex_bean(c, e) for e in EX.values() if e['bt'] == n]


@api('exhibit/add_records')
def add_record(c):
    e = exhibit(c, c.need('id', int))
    STATE['records'].append(dict(dev=c.need('device_id'), id=e['id'], times=int(c.p.get('times') or 0), time=now()))
    return ''


@api('user/mymap')
def traces(c):
    days = {}
    for r in reversed([r for r in STATE['records'] if r['dev'] == c.need('device_id')]):
        d, t = r['time'].split()
        days.setdefault(d, []).append(dict(img=c.img(f'icon_ex{r["id"]}'), title=c.text(EX[r['id']]['title']), exhibit=r['id'], time=t[:5]))
    return [dict(date=d, list=l) for d, l in sorted(days.items(), reverse=True)]


def map_info(c, f):
    return dict(floor=f, width=W, height=H)


@api('exhibit/map')
def floors(c):
    return [map_info(c, f) for f in FLOORS]


@api('exhibit/exhibit_byfloor')
def markers(c):
    f = floor_of(c)
    return [dict(title=c.text(e['title']), axis_x=e['x'], axis_y=e['y'], blueteeth=e['bt'], poi_img=c.img('poi'),
                 poi_imgs=c.img('pois'), floor_num=f, sid=e['id']) for e in EX.values() if e['floor'] == f]


@api('exhibit/map_byid')
def ex_location(c):
    f = exhibit(c, c.need('id', int))['floor']
    return dict(map_info=map_info(c, f), exhibit_info=[
        dict(sid=e['id'], title=c.text(e['title']), desc=c.text(e['desc']), mp3=f'{c.base}/resource/mp3/{e["id"]}.mp3',
             lrc=f'{c.base}/resource/lrc/{e["id"]}_{c.lang}.lrc', floor_num=str(f), axis_x=str(e['x']), axis_y=str(e['y']),
             blueteeth=str(e['bt']), poi_img=c.img('poi')) for e in EX.values() if e['floor'] == f])


@api('exhibition/view')
def hall_overlay(c):
    f = floor_of(c)
    return f'{c.base}/resource/hall/{f}/{quote(c.need("device_id"))}.png?n={len(STATE["records"])}'


def visited_halls(dev):
    return {EX[r['id']]['hall'] for r in STATE['records'] if r['dev'] == dev}


def nav_child(c, e, status=0):
    return dict(id=e['id'], img=c.img(f'icon_ex{e["id"]}'), axis_x=e['x'], axis_y=e['y'], title=c.text(e['title']),
                status=status, likes=str(likes(e['id'])))


def nav_groups(c, ids, chosen=None):
    out = []
    for hid, fl, name, _, _ in HALLS:
        kids = [nav_child(c, EX[i], int(chosen is not None and i in chosen)) for i in ids if EX[i]['hall'] == hid]
        if kids:
            out.append(dict(status=int(all(k['status'] for k in kids)), name=c.text(name), floor=fl, list=kids))
    return out


def route_ids(c, cate):
    if cate == 3:
        return STATE['routes'].get(c.dev, [])
    if cate not in ROUTES:
        raise ApiError(('路线不存在', 'no such route'))
    return ROUTES[cate][0]


@api('rode/rode')
def routes(c):
    return nav_groups(c, route_ids(c, c.need('cate', int)))


@api('rode/custom')
def custom_route(c):
    mine = STATE['routes'].get(c.need('device_id'), [])
    return nav_groups(c, list(EX), mine) if c.need('cate', int) == 0 else nav_groups(c, mine, mine)


@api('rode/set_road')
def set_route(c):
    ids = [s.strip() for s in c.p.get('ids', '').split(',') if s.strip()]
    try:
        ids = [int(s) for s in ids]
    except ValueError:
        raise ApiError(('展品编号无效', 'bad exhibit ids'))
    for i in ids:
        exhibit(c, i)
    STATE['routes'][c.need('device_id')] = ids
    return ''


def corridor_path(start, stops):
    pts = [start, (start[0], CORR)]
    for x, y in stops:
        pts += [(pts[-1][0], CORR), (x, CORR), (x, y)]
    out = []
    for p in pts:
        if not out or out[-1] != p:
            out.append(p)
    return [dict(x=x, y=y) for x, y in out]


@api('rode/road_info')
def route_path(c):
    f = floor_of(c)
    ids = [i for i in route_ids(c, c.need('cate', int)) if EX[i]['floor'] == f]
    if not ids:
        raise ApiError(('该楼层没有路线', 'the route has no stop on this floor'))
    return dict(list=[str(i) for i in ids], road=corridor_path(START[f], [(EX[i]['x'], EX[i]['y']) for i in ids]))


@api('rode/service')
def facilities(c):
    return [dict(id=i, title=c.text(n), img=c.img(f'fac{i}')) for i, f, n, x, y in FAC]


@api('rode/daohang_new')
def facility_route(c):
    f, sx, sy = floor_of(c), c.need('start_x', int), c.need('start_y', int)
    fac = next((x for x in FAC if x[0] == c.need('id', int)), None)
    if not fac:
        raise ApiError(('服务设施不存在', 'no such facility'))
    _, ff, _, fx, fy = fac
    res = {'floor2': [], 'floor3': []}
    if ff == f:
        res[f'floor{f}'] = corridor_path((sx, sy), [(fx, fy)])
    else:
        res[f'floor{f}'] = corridor_path((sx, sy), [STAIRS])
        res[f'floor{ff}'] = corridor_path(STAIRS, [(fx, fy)])
    return res


def product(c, p):
    return dict(id=p['id'], name=c.text(p['name']), desc=c.text(p['desc']), price=p['price'], img=c.img(f'p{p["id"]}'),
                url=c.url('shop', 'page', id=p['id']))


@api('shop/index')
def products(c):
    t = c.need('cate', int)
    return [product(c, p) for p in PRODUCTS if p['type'] == t]


@api('shop/info')
def product_info(c):
    i = c.need('id', int)
    for p in PRODUCTS:
        if p['id'] == i:
            return product(c, p)
    raise ApiError(('商品不存在', 'no such product'))


@api('shop/recommend')
def product_recd(c):
    return [product(c, p) for p in PRODUCTS[::3]]


@api('shop/search')
def product_search(c):
    k = c.need('keyword').lower()
    return [product(c, p) for p in PRODUCTS if any(k in s.lower() for s in (*p['name'], *p['desc']))]


def message(c, m):
    return dict(id=m['id'], type=m['type'], title=c.text(m['title']), start_time=m['start'], end_time=m['end'], desc=c.text(m['loc']),
                thumb=c.img(f'icon_m{m["id"]}'), img=c.img(f'm{m["id"]}'), url=c.url('news', 'page', id=m['id']))


@api('news/index')
def messages(c):
    t = c.need('cate', int)
    return [message(c, m) for m in MESSAGES if m['type'] == t]


def find_msg(i):
    m = next((m for m in MESSAGES if m['id'] == i), None)
    if not m:
        raise ApiError(('消息不存在', 'no such message'))
    return m


@api('news/info')
def message_info(c):
    return message(c, find_msg(c.need('id', int)))


@api('index/index')
def intro_url(c):
    return c.url('Index', 'detail', id=1)


@api('index/rote')
def traffic_url(c):
    return c.url('Index', 'detail', id=5)


@api('interactive/index')
def survey_url(c):
    return c.url('interactive', 'papers', type=1)


@api('user/passport')
def passport_url(c):
    return c.url('user', 'passport_page', device_id=c.need('device_id'))


@api('user/deviceno')
def device_no(c):
    return new_dev()


def user_by(key, val):
    return next((u for u in STATE['users'].values() if u.get(key) == val), None)


def user_info(u):
    return {k: u[k] for k in ('user_nicename', 'device_id', 'avatar', 'card_no', 'mobile', 'signature', 'sex')}


def phone_ok(s):
    return re.fullmatch(r'1\d{10}', s)


@api('user/register')
def register(c):
    name, pw, mobile = c.need('username'), c.need('pass'), c.need('mobile')
    if name in STATE['users']:
        raise ApiError(('用户名已存在', 'user name already taken'))
    if len(pw) < 6:
        raise ApiError(('密码至少6位', 'password needs 6 characters or more'))
    if not phone_ok(mobile):
        raise ApiError(('手机号格式不正确', 'bad phone number'))
    dev = c.dev if c.dev and not user_by('device_id', c.dev) else new_dev()
    STATE['users'][name] = dict(pass_=pw, device_id=dev, mobile=mobile, avatar=c.p.get('avatar', ''), user_nicename='',
                            card_no='', signature='', sex=1, oauth='')
    return ''


@api('login/index')
def login(c):
    u = STATE['users'].get(c.need('username'))
    if not u or u['oauth']:
        raise ApiError(('用户不存在', 'no such user'))
    if u['pass_'] != c.need('pass'):
        raise ApiError(('密码错误', 'wrong password'))
    return user_info(u)


@api('login/oauth')
def oauth(c):
    key = c.need('type') + ':' + c.need('openid')
    u = user_by('oauth', key)
    if not u:
        dev = c.dev if c.dev and not user_by('device_id', c.dev) else new_dev()
        u = STATE['users'][key] = dict(pass_='', device_id=dev, mobile='', avatar=c.p.get('headimg', ''), card_no='', signature='',
                                   user_nicename=c.p.get('nicename', ''), sex=1, oauth=key)
    return user_info(u)


def me(c):
    u = user_by('device_id', c.need('device_id'))
    if not u:
        raise ApiError(('用户未登录', 'not logged in'))
    return u


@api('user/userinfo')
def userinfo(c):
    return user_info(me(c))


@api('user/update')
def update_user(c):
    u, key, v = me(c), c.need('key', int), c.p.get('value', '').strip()
    field = {0: 'avatar', 1: 'user_nicename', 2: 'sex', 3: 'card_no', 4: 'mobile', 5: 'signature'}.get(key)
    if not field:
        raise ApiError(('未知的资料项', 'unknown field'))
    if key == 2 and v not in ('0', '1', '2'):
        raise ApiError(('性别无效', 'bad sex value'))
    if key == 3 and not re.fullmatch(r'\d{15}|\d{18}|\d{17}[XxYy]', v):
        raise ApiError(('身份证号格式不正确', 'bad ID card number'))
    if key == 4 and not phone_ok(v):
        raise ApiError(('手机号格式不正确', 'bad phone number'))
    if key in (1, 0) and not v:
        raise ApiError(('内容不能为空', 'value is empty'))
    u[field] = int(v) if key == 2 else v
    return ''


@api('user/edit_avatar')
def upload(c):
    name, data = c.files.get('avatar') or next(iter(c.files.values()), (None, b''))
    if not data:
        raise ApiError(('没有收到图片', 'no picture received'))
    ext = os.path.splitext(name or '')[1].lower() if re.fullmatch(r'[\w.-]+', name or '') else ''
    fn = '%d%s' % (seq(), ext or '.png')
    with open(os.path.join(DATA, 'uploads', fn), 'wb') as f:
        f.write(data)
    STATE['uploads'].append(fn)
    return f'{c.base}/uploads/{fn}'


@api('guestbook/index')
def feedback(c):
    msg, mobile = c.p.get('msg', '').strip(), c.need('mobile')
    if not 1 <= len(msg) <= 200:
        raise ApiError(('留言需为1到200字', 'feedback must be 1 to 200 characters'))
    if not phone_ok(mobile):
        raise ApiError(('手机号格式不正确', 'bad phone number'))
    STATE['feedback'].append(dict(dev=c.dev, msg=msg, mobile=mobile, img=c.p.get('img', ''), time=now()))
    return ''


@api('user/favorite')
def favorites(c):
    dev, off, size = c.need('device_id'), int(c.p.get('offset') or 0), int(c.p.get('size') or 20)
    mine = [f for f in reversed(STATE['favs']) if f['dev'] == dev][off:off + size]
    return [dict(fid=f['fid'], id=f['id'], img=c.img(f'icon_ex{f["id"]}'), title=c.text(EX[f['id']]['title']), time=f['time'],
                 desc=c.text(EX[f['id']]['desc'])) for f in mine]


@api('user/dofavorite')
def do_fav(c):
    dev, i = c.need('device_id'), exhibit(c, c.need('id', int))['id']
    if any(f['dev'] == dev and f['id'] == i for f in STATE['favs']):
        raise ApiError(('已收藏', 'already collected'))
    STATE['favs'].append(dict(fid=seq(), dev=dev, id=i, time=now()))
    return ''


@api('user/delete_favorite')
def del_fav(c):
    dev, i = c.need('device_id'), c.need('id', int)
    n = len(STATE['favs'])
    STATE['favs'] = [f for f in STATE['favs'] if not (f['dev'] == dev and f['id'] == i)]
    if len(STATE['favs']) == n:
        raise ApiError(('未收藏该展品', 'not in your collection'))
    return ''


@api('comment/send')
def send_comment(c):
    e, text = exhibit(c, c.need('id', int)), c.p.get('content', '').strip()
    if not text:
        raise ApiError(('评论内容不能为空', 'comment is empty'))
    STATE['comments'].append(dict(id=seq(), post_id=e['id'], type=c.p.get('type', '0'), dev=c.need('device_id'), content=text, time=now()))
    return c.text(('评论成功', 'comment sent'))


@api('comment/detail')
def comments(c):
    i, t = c.need('id', int), c.p.get('type', '0')
    exhibit(c, i)
    off, n = int(c.p.get('offset') or 0), int(c.p.get('pernum') or 0)
    out = []
    for m in reversed([m for m in STATE['comments'] if m['post_id'] == i and m['type'] == t]):
        u = user_by('device_id', m['dev']) or {}
        out.append(dict(id=m['id'], title=c.text(EX[i]['title']), content=m['content'], createtime=m['time'],
                        name=u.get('user_nicename') or next((k for k, v in STATE['users'].items() if v is u), m['dev']),
                        avatar=u.get('avatar', ''), likeNum=0))
    return out[off:off + n] if n else out[off:]


@api('comment/index')
def my_comments(c):
    dev, off, size = c.need('device_id'), int(c.p.get('offset') or 0), int(c.p.get('size') or 20)
    return [dict(id=m['id'], title=c.text(EX[m['post_id']]['title']), type=m['type'], time=m['time'], content=m['content'],
                 post_id=m['post_id'], img=c.img(f'icon_ex{m["post_id"]}'))
            for m in reversed(STATE['comments']) if m['dev'] == dev][off:off + size]


@api('comment/delete')
def del_comment(c):
    dev, i = c.need('device_id'), c.need('id', int)
    m = next((m for m in STATE['comments'] if m['id'] == i), None)
    if not m or m['dev'] != dev:
        raise ApiError(('评论不存在', 'no such comment'))
    STATE['comments'].remove(m)
    return ''


@api('positions/positions')
def position(c):
    e = [e for e in EX.values() if e['bt'] == c.need('auto_num', int)]
    if not e:
        raise ApiError(('未知的点位编号', 'unknown position number'))
    STATE['positions'][c.need('deviceno')] = dict(auto_num=e[0]['bt'], floor=e[0]['floor'], app_kind=c.p.get('app_kind'), time=now())
    return ''


@api('group/bind_deviceno')
def bind(c):
    cid, dev = c.need('client_id'), c.need('deviceno')
    if not any(p.cid == cid for p in list(PUSH)):
        raise ApiError(('推送连接不存在', 'unknown push client'))
    STATE['bindings'][cid] = dev
    return ''


# ---------- HTML pages ----------
def page(title, body):
    return Html(f'<!DOCTYPE html><html><head><meta charset="utf-8"><meta name="viewport" content="width=device-width">'
                f'<title>{title}</title></head><body><h2>{title}</h2>{body}</body></html>')


@api('index/detail')
def article(c):
    a = ARTICLES.get(c.need('id', int))
    if not a:
        raise ApiError(('文章不存在', 'no such article'))
    return page(c.text(a[:2]), f'<p>{c.text(a[2:])}</p>')


@api('interactive/papers')
def survey_page(c):
    if c.p.get('end') == '1':  # the app counts the survey done on this address
        STATE['surveys'].append(dict(answers={k: v for k, v in c.p.items() if k.startswith('q')}, time=now()))
        return page(c.text(('观众调查', 'Visitor survey')), f'<p>{c.text(("感谢您的参与！", "Thank you!"))}</p>')
    qs = ''.join(f'<p>{c.text(q)}</p><label><input type="radio" name="q{n}" value="1" checked>{c.text(("是", "Yes"))}</label>'
                 f'<label><input type="radio" name="q{n}" value="0">{c.text(("否", "No"))}</label>' for n, q in enumerate(SURVEY))
    return page(c.text(('观众调查', 'Visitor survey')), f'<form method="post" action="{c.base}/index.php?g=mapi&m=interactive&a=papers&end=1&language={c.lang}">{qs}'
                f'<p><input type="submit" value="{c.text(("提交", "Submit"))}"></p></form>')


@api('user/passport_page')
def passport_page(c):
    seen = visited_halls(c.need('device_id'))
    li = ''.join(f'<li>{c.text(h[2])} {"&#10004;" if h[0] in seen else "&#9675;"}</li>' for h in HALLS)
    return page(c.text(('参观护照', 'Museum passport')), f'<ul>{li}</ul><p>{len(seen)}/{len(HALLS)}</p>')


@api('shop/page')
def product_page(c):
    p = product_info(c)
    return page(p['name'], f'<img src="{p["img"]}"><p>{p["desc"]}</p><p>&#65509;{p["price"]}</p>')


@api('news/page')
def message_page(c):
    m = message_info(c)
    return page(m['title'], f'<img src="{m["img"]}"><p>{m["start_time"]} - {m["end_time"]}</p><p>{m["desc"]}</p>')


@api('exhibit/page')
def exhibit_page(c):
    e = ex_detail(c)
    return page(e['title'], f'<img src="{e["img"][0]}"><p>{e["desc"]}</p><audio controls src="{e["mp3"]}"></audio>')


@api('exhibition/panorama')
def panorama(c):
    i = c.need('id', int)
    h = next((hall_bean(c, h) for h in HALLS if h[0] == i), None)
    if not h:
        raise ApiError(('展厅不存在', 'no such hall'))
    return page(h['title'] + ' 360°', '<div style="overflow-x:scroll;white-space:nowrap">'
                + ''.join('<img src="%s">' % c.img(f'pano{i}_{k}') for k in range(4)) + '</div>')


# ---------- update server ----------
def check_update(c):
    ver, kind = c.p.get('verCode', ''), c.p.get('appKind', '')
    if not ver.isdigit() or kind != '1' or not c.p.get('appKey'):
        return dict(status='2004', msg='bad request: appKey, appKind 1 and a numeric verCode are needed')
    if int(ver) >= ARGS.latest_version:
        return dict(status='2001', msg='already the latest version')
    v = ARGS.latest_version
    return dict(status='2002', msg='new version', versionInfo=dict(
        versionNo=str(v), versionName=f'1.{v}', versionUrl=f'{c.base}/APPCloud/download/museum-{v}.apk', versionLog=f'Version 1.{v}'))


# ---------- HTTP ----------
def strs(v):
    if isinstance(v, dict):
        return {k: strs(x) for k, x in v.items()}
    if isinstance(v, list):
        return [strs(x) for x in v]
    return str(v) if isinstance(v, (int, float)) and not isinstance(v, bool) else v


def multipart(body, ctype):
    form, files = {}, {}
    m = re.search(r'boundary="?([^";]+)', ctype)
    for part in body.split(b'--' + m.group(1).encode())[1:] if m else []:
        if part.startswith(b'--'):
            break
        head, _, data = part.partition(b'\r\n\r\n')
        data = data[:-2] if data.endswith(b'\r\n') else data
        h = head.decode('utf-8', 'replace')
        n, fn = re.search(r'name="([^"]*)"', h), re.search(r'filename="([^"]*)"', h)
        if n and fn:
            files[n.group(1)] = (fn.group(1), data)
        elif n:
            form[n.group(1)] = data.decode('utf-8', 'replace')
    return form, files


class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'

    def log_message(self, fmt, *args):
        sys.stderr.write('%s %s\n' % (self.command, self.path))

    def reply(self, data, ctype='application/json; charset=utf-8', code=200):
        if isinstance(data, str):
            data = data.encode('utf-8')
        rng = re.fullmatch(r'bytes=(\d*)-(\d*)', self.headers.get('Range', ''))
        start, end = 0, len(data) - 1
        if rng and code == 200 and data:
            start = int(rng.group(1) or 0)
            end = min(end, int(rng.group(2))) if rng.group(2) else end
            if start > end:
                self.send_response(416)
                self.send_header('Content-Range', f'bytes */{len(data)}')
                self.send_header('Content-Length', '0')
                self.end_headers()
                return
            code = 206
        self.send_response(code)
        self.send_header('Content-Type', ctype)
        self.send_header('Accept-Ranges', 'bytes')
        if code == 206:
            self.send_header('Content-Range', f'bytes {start}-{end}/{len(data)}')
        body = data[start:end + 1]
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        if self.command != 'HEAD':
            self.wfile.write(body)

    def do_GET(self):
        try:
            self.route()
        except Exception as ex:  # keeps the server up; the client sees a 500
            import traceback
            traceback.print_exc()
            self.reply(json.dumps(dict(status='0', msg='server error: %s' % ex)), code=500)

    do_POST = do_HEAD = do_GET

    def route(self):
        u = urlsplit(self.path)
        path = '/' + u.path.lstrip('/')
        p = {k: v[-1] for k, v in parse_qs(u.query, keep_blank_values=True).items()}
        body = self.rfile.read(int(self.headers.get('Content-Length') or 0))
        ctype, files = self.headers.get('Content-Type', ''), {}
        if 'multipart/form-data' in ctype:
            form, files = multipart(body, ctype)
        else:
            form = {k: v[-1] for k, v in parse_qs(body.decode('utf-8', 'replace'), keep_blank_values=True).items()}
        p.update(form)
        c = Ctx(p, files, 'http://' + (self.headers.get('Host') or f'{ARGS.host}:{self.server.server_port}'))
        m = re.fullmatch(r'/resource/map/(?:[a-z]+/)?(\d+)/(?:img|1_(1000|500|250|125)_(\d+)_(\d+))\.png', path)
        if path.endswith('/index.php'):
            f = API.get(f'{p.get("m", "")}/{p.get("a", "")}'.lower())
            if not f:
                return self.reply(json.dumps(dict(status='0', msg='unknown call m=%s a=%s' % (p.get('m'), p.get('a')))), code=404)
            with LOCK:
                try:
                    data = f(c)
                    save()
                except ApiError as ex:
                    return self.reply(json.dumps(dict(status='0', msg=c.text(ex.args[0])), ensure_ascii=False))
            if isinstance(data, Html):
                return self.reply(data, 'text/html; charset=utf-8')
            return self.reply(json.dumps(dict(status='1', msg='ok', data=strs(data)), ensure_ascii=False))
        if m and int(m.group(1)) in FLOORS:
            f = int(m.group(1))
            if not m.group(2):
                return self.reply(cached(('s', f), lambda: draw_floor(Canvas(W // 16, H // 16, (200, 196, 186)), f, 0, 0, 1 / 16).png()), 'image/png')
            lvl, col, row = map(int, m.group(2, 3, 4))
            if col * 256 * 1000 / lvl >= W or row * 256 * 1000 / lvl >= H:
                return self.reply(b'', 'text/plain', 404)
            return self.reply(cached((f, lvl, col, row), lambda: tile(f, lvl, col, row)), 'image/png')
        m = re.fullmatch(r'/resource/img/(\w+)\.png', path)
        if m:
            return self.reply(cached(m.group(1), lambda: picture(m.group(1))), 'image/png')
        m = re.fullmatch(r'/resource/hall/(\d+)/([\w-]+)\.png', path)
        if m and int(m.group(1)) in FLOORS:
            with LOCK:
                seen = visited_halls(m.group(2))
            rects = [(h[0], h[4]) for h in HALLS if h[1] == int(m.group(1)) and h[0] in seen]
            return self.reply(draw_floor(Canvas(W // 16, H // 16, (0, 0, 0, 0)), 0, 0, 0, 1 / 16, rects).png(), 'image/png')
        m = re.fullmatch(r'/resource/mp3/(\d+)\.mp3', path)
        if m and int(m.group(1)) in EX:
            return self.reply(cached(path, lambda: mp3(EX[int(m.group(1))]['dur'])), 'audio/mpeg')
        m = re.fullmatch(r'/resource/lrc/(\d+)_([12])\.lrc', path)
        if m and int(m.group(1)) in EX:
            return self.reply(lrc(EX[int(m.group(1))], int(m.group(2))), 'text/plain; charset=utf-8')
        m = re.fullmatch(r'/uploads/([\w.-]+)', path)
        if m and m.group(1) in STATE['uploads']:
            return self.reply(open(os.path.join(DATA, 'uploads', m.group(1)), 'rb').read(), 'image/png')
        m = re.fullmatch(r'/APPCloud/download/museum-(\d+)\.apk', path)
        if m:
            return self.reply(apk(int(m.group(1))), 'application/vnd.android.package-archive')
        if path == '/APPCloud/api/app/checkUpdate':
            return self.reply(json.dumps(strs(check_update(c))))
        if path.startswith('/admin/'):
            return self.reply(json.dumps(admin(path[7:], p), ensure_ascii=False))
        self.reply(b'not found', 'text/plain', 404)


def admin(what, p):
    if what == 'push':
        try:
            m = find_msg(int(p.get('msg_id', '')))
        except (ApiError, ValueError):
            return dict(status='0', msg='msg_id must name a message: ' + ','.join(str(m['id']) for m in MESSAGES))
        sent = [c.cid for c in list(PUSH) if not p.get('deviceno') or STATE['bindings'].get(c.cid) == p['deviceno']]
        for c in list(PUSH):
            if c.cid in sent:
                c.send(dict(type='send_msg', client_id=c.cid, send_type=p.get('send_type', '1'), send_content=str(m['id'])))
        return dict(status='1', msg='pushed', data=dict(clients=sent, bound={k: STATE['bindings'].get(k, '') for k in sent}))
    if what == 'location':
        f = int(p.get('floor') or 2)
        loc = dict(type='2', mapId=FLOORS.get(f, 0), locX=int(p.get('x') or 0), locY=int(p.get('y') or 0))
        for c in list(LOC):
            c.send(loc)
        return dict(status='1', msg='sent', data=dict(clients=len(LOC), location=loc))
    if what == 'state':
        with LOCK:
            return dict(status='1', msg='ok', data=dict(STATE, push_clients=[c.cid for c in PUSH], loc_clients=len(LOC)))
    return dict(status='0', msg='admin calls: push?msg_id=N[&deviceno=D], location?floor=F&x=X&y=Y, state')


# ---------- TCP servers ----------
PUSH, LOC = set(), set()


class TcpServer(socketserver.ThreadingTCPServer):
    daemon_threads = allow_reuse_address = True


class Conn(socketserver.BaseRequestHandler):
    group = None

    def setup(self):
        self.wlock, self.alive = threading.Lock(), True
        self.group.add(self)

    def finish(self):
        self.alive = False
        self.group.discard(self)

    def send(self, obj):
        try:
            with self.wlock:
                self.request.sendall(json.dumps(obj, ensure_ascii=False).encode('gb2312', 'replace'))
                time.sleep(0.05)  # one message per client read: the app parses each read as one JSON
        except OSError:
            self.alive = False

    def lines(self):
        buf = b''
        while True:
            try:
                d = self.request.recv(4096)
            except OSError:
                return
            if not d:
                return
            buf += d
            while b'\n' in buf:
                line, buf = buf.split(b'\n', 1)
                yield line.decode('utf-8', 'replace').strip()


class PushConn(Conn):
    group = PUSH

    def handle(self):
        self.cid = os.urandom(10).hex()
        self.send(dict(type='bind', client_id=self.cid, send_type='', send_content=''))
        threading.Thread(target=self.beat, daemon=True).start()
        for _ in self.lines():  # the app answers each heart with "on_line"
            pass

    def beat(self):
        while self.alive:
            time.sleep(ARGS.heart)
            if self.alive:
                self.send(dict(type='heart', client_id=self.cid, send_type='', send_content=''))


def locate(line):
    *pairs, term = line.split(';')
    got = []
    for pr in pairs:
        try:
            minor, rssi = map(int, pr.split(','))
        except ValueError:
            continue
        got += [(rssi, f, x, y) for f, x, y in BEACONS.get(minor, [])]
    if not got:
        return None
    floor = max(got)[1]
    ws = [(10 ** ((r + 100) / 20), x, y) for r, f, x, y in got if f == floor]
    tot = sum(w for w, _, _ in ws)
    x, y = sum(w * x for w, x, _ in ws) / tot, sum(w * y for w, _, y in ws) / tot
    with LOCK:
        STATE['terminals'][term] = dict(floor=floor, x=int(x), y=int(y), time=now())
    return dict(type='2', mapId=FLOORS[floor], locX=int(x), locY=int(y))


class LocConn(Conn):
    group = LOC

    def handle(self):
        for line in self.lines():
            if line == 'getMapidFloorStatus':
                self.send(dict(type='1', data=[dict(mapId=str(m), floorNum=str(f)) for f, m in FLOORS.items()]))
            elif line:
                loc = locate(line)
                if loc:
                    self.send(loc)


def main():
    servers = [ThreadingHTTPServer((ARGS.host, ARGS.http_port), Handler), ThreadingHTTPServer((ARGS.host, ARGS.update_port), Handler),
               TcpServer((ARGS.host, ARGS.loc_port), LocConn), TcpServer((ARGS.host, ARGS.push_port), PushConn)]
    for s in servers:
        s.daemon_threads = True
        threading.Thread(target=s.serve_forever, daemon=True).start()
    print(f'museum_server ready http=http://{ARGS.host}:{ARGS.http_port}/ update=http://{ARGS.host}:{ARGS.update_port}/APPCloud/ '
          f'loc={ARGS.host}:{ARGS.loc_port} push={ARGS.host}:{ARGS.push_port} data={DATA}', flush=True)
    try:
        while True:
            time.sleep(3600)
    except KeyboardInterrupt:
        pass


if __name__ == '__main__':
    main()
