// Local stand-in, for local runs and tests, for three servers the Android
// push-notification client talks to and that are not available here:
//   (1) its Socket.IO push server,
//   (2) its notify server's HTTP delete call (GET /?cmd=delete&id=X),
//   (3) its app-update information address (GET /update).
// Usage: PORT=0 node push-server.js   -> prints "listening on <port>"
'use strict';
const http = require('http');
const { URL } = require('url');
const { Server } = require('socket.io');

const devices = new Map(); // sig -> { sig, held: [], sent: [] (acknowledged, until deleted), socket, cat, filter }
let pending = []; // messages pushed while no device was known
let updateInfo = null;
const files = new Map(); // name -> Buffer
let counter = 0;

const log = (...a) => console.log(...a);
const short = (sig) => (sig.length > 16 ? `${sig.slice(0, 12)}...` : sig); // signatures are 256 chars

function getDevice(sig) {
  let d = devices.get(sig);
  if (!d) {
    d = { sig, held: [], sent: [], socket: null, cat: null, filter: null };
    devices.set(sig, d);
    log(`device registered ${short(sig)}`);
  }
  return d;
}

function complete(msg) {
  const m = Object.assign({}, msg);
  if (m.cid === undefined || m.cid === null || m.cid === '') m.cid = `${Date.now()}-${++counter}`;
  if (m.id === undefined || m.id === null || m.id === '') m.id = m.cid;
  return m;
}

function send(res, status, obj, type) {
  const body = Buffer.isBuffer(obj) ? obj : JSON.stringify(obj);
  res.writeHead(status, { 'Content-Type': type || 'application/json' });
  res.end(body);
}

function readBody(req) {
  return new Promise((resolve, reject) => {
    const chunks = [];
    req.on('data', (c) => chunks.push(c));
    req.on('end', () => resolve(Buffer.concat(chunks)));
    req.on('error', reject);
  });
}

function parseJson(buf) {
  try { return { ok: true, value: JSON.parse(buf.toString('utf8')) }; } catch (e) { return { ok: false }; }
}

function push(list, sig) {
  const msgs = list.map(complete);
  let targets;
  if (sig) targets = [getDevice(sig)];
  else targets = Array.from(devices.values());
  if (targets.length === 0) {
    pending.push(...msgs);
    log(`pushed ${msgs.length} message(s) to pending pool`);
  }
  for (const d of targets) {
    const copies = msgs.map((m) => Object.assign({}, m));
    d.held.push(...copies);
    if (d.socket) d.socket.emit('data', copies);
    log(`pushed ${copies.length} message(s) to ${short(d.sig)}${d.socket ? ' (delivered)' : ' (held)'}`);
  }
  return { pushed: msgs.map((m) => m.cid), devices: targets.length };
}

async function handle(req, res) {
  const u = new URL(req.url, 'http://localhost');
  const p = u.pathname;
  const m = req.method;

  if (p === '/' && m === 'GET' && u.searchParams.has('cmd')) {
    const cmd = u.searchParams.get('cmd');
    if (cmd !== 'delete') return send(res, 400, { error: 'unknown cmd' });
    if (req.headers.api !== 'true') return send(res, 403, { error: 'api header required' });
    const id = u.searchParams.get('id');
    let count = 0;
    const keep = (arr) => arr.filter((x) => (String(x.id) === String(id) ? (count++, false) : true));
    for (const d of devices.values()) { d.held = keep(d.held); d.sent = keep(d.sent); }
    pending = keep(pending);
    log(`deleted id ${id} (${count})`);
    return send(res, 200, { deleted: count, id });
  }
  if (p === '/push' && m === 'POST') {
    const j = parseJson(await readBody(req));
    if (!j.ok || j.value === null || typeof j.value !== 'object') return send(res, 400, { error: 'invalid JSON' });
    const list = Array.isArray(j.value) ? j.value : [j.value];
    return send(res, 200, push(list, u.searchParams.get('sig')));
  }
  if (p === '/update') {
    if (m === 'POST') {
      const j = parseJson(await readBody(req));
      if (!j.ok) return send(res, 400, { error: 'invalid JSON' });
      updateInfo = j.value;
      log(`update info set ${JSON.stringify(updateInfo)}`);
      return send(res, 200, updateInfo);
    }
    if (m === 'GET') return updateInfo ? send(res, 200, updateInfo) : send(res, 404, { error: 'no update info' });
  }
  if (p.startsWith('/files/') && p.length > 7) {
    const name = decodeURIComponent(p.slice(7));
    if (m === 'PUT') {
      const buf = await readBody(req);
      files.set(name, buf);
      log(`file stored ${name} (${buf.length} bytes)`);
      return send(res, 200, { name, size: buf.length });
    }
    if (m === 'GET') {
      if (!files.has(name)) return send(res, 404, { error: 'not found' });
      const lower = name.toLowerCase();
      const type = lower.endsWith('.png') ? 'image/png'
        : lower.endsWith('.jpg') || lower.endsWith('.jpeg') ? 'image/jpeg' : 'application/octet-stream';
      return send(res, 200, files.get(name), type);
    }
  }
  if (p === '/devices' && m === 'GET') {
    return send(res, 200, Array.from(devices.values()).map((d) => ({
      sig: d.sig, connected: !!d.socket, held: d.held.length, cat: d.cat, filter: d.filter,
    })));
  }
  send(res, 404, { error: 'not found' });
}

const server = http.createServer((req, res) => {
  handle(req, res).catch((e) => { log(`error ${e.message}`); send(res, 500, { error: 'internal error' }); });
});
const io = new Server(server);

io.on('connection', (socket) => {
  const q = socket.handshake.query;
  const sig = q.sig || socket.id;
  log(`connect sig=${short(sig)} devid=${q.devid} board=${q.board}`);
  const d = getDevice(sig);
  d.socket = socket;
  if (pending.length) {
    d.held.push(...pending);
    log(`moved ${pending.length} pending message(s) to ${short(sig)}`);
    pending = [];
  }
  socket.emit('device-hello', { cache: d.held.length });

  socket.on('get-cache', () => {
    socket.emit('data', d.held.slice());
    log(`get-cache ${short(sig)} (${d.held.length})`);
  });
  socket.on('received', (arg) => {
    const ids = (arg && Array.isArray(arg.ids) ? arg.ids : []).map(String);
    d.sent.push(...d.held.filter((x) => ids.includes(String(x.cid))));
    d.held = d.held.filter((x) => !ids.includes(String(x.cid)));
    log(`received ${short(sig)} ${JSON.stringify(ids)} (held ${d.held.length})`);
  });
  socket.on('device-ping', () => socket.emit('device-ping', { time: Date.now() }));
  socket.on('set-notify-cat', (v) => { d.cat = v; log(`set-notify-cat ${short(sig)} ${v}`); });
  socket.on('set-notify-filter', (v) => { d.filter = v; log(`set-notify-filter ${short(sig)} ${v}`); });
  socket.on('disconnect', (reason) => {
    if (d.socket === socket) d.socket = null;
    log(`disconnect ${short(sig)} (${reason})`);
  });
});

const port = process.env.PORT === undefined || process.env.PORT === '' ? 3210 : Number(process.env.PORT);
server.listen(port, '127.0.0.1', () => log(`listening on ${server.address().port}`));

function shutdown(sig) {
  log(`${sig}, shutting down`);
  setTimeout(() => process.exit(0), 1000).unref();
  io.close(() => process.exit(0));
}
process.on('SIGTERM', () => shutdown('SIGTERM'));
process.on('SIGINT', () => shutdown('SIGINT'));
