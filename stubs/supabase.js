// A stand-in for the TV player's Supabase backend, not the real service: GoTrue-style anonymous auth,
// PostgREST-style tables and the RPCs tv_get_manifest and tv_heartbeat, storage of bucket tv-media, and the
// Phoenix websocket that supabase-kt's Realtime speaks. Rows live in memory; every answer is computed from them.
// Start: node stubs/supabase.js (PORT, default 54321; SERVICE_KEY, the publisher's key).
'use strict';
const http = require('http');
const crypto = require('crypto');
const { WebSocketServer } = require('ws');

const PORT = Number(process.env.PORT || 54321);
const SERVICE_KEY = process.env.SERVICE_KEY || 'local-service-key';
const SECRET = crypto.randomBytes(32);
const SCREEN_DEFAULTS = {
  name: 'New screen', orientation: 'landscape', rotation: 0, timezone: 'Australia/Sydney', content_version: 1,
  default_playlist_id: null, group_id: null, owner_id: null, command: null, status: null, last_seen_at: null,
};
const db = { tv_screens: [], tv_layouts: [], tv_playlists: [], tv_media: [], tv_schedules: [] };
const objects = new Map(); // "bucket/path" -> { body, type }
const refreshTokens = new Map(); // refresh token -> user id
const channels = new Set(); // { ws, topic, who, changes }
let changeId = 0;

const b64 = (o) => Buffer.from(JSON.stringify(o)).toString('base64url');
const sign = (data) => crypto.createHmac('sha256', SECRET).update(data).digest('base64url');

function session(uid) {
  const body = `${b64({ alg: 'HS256', typ: 'JWT' })}.${b64({ sub: uid, role: 'authenticated', exp: Math.floor(Date.now() / 1000) + 3600 })}`;
  const refresh = crypto.randomUUID();
  refreshTokens.set(refresh, uid);
  return {
    access_token: `${body}.${sign(body)}`, token_type: 'bearer', expires_in: 3600, refresh_token: refresh,
    user: { id: uid, aud: 'authenticated', role: 'authenticated', is_anonymous: true, app_metadata: {}, user_metadata: {} },
  };
}

// Who calls: { role: 'service' }, { role: 'authenticated', uid } or { role: 'anon' }.
function caller(token) {
  if (token === SERVICE_KEY) return { role: 'service' };
  const [h, p, s] = String(token || '').split('.');
  if (s && s === sign(`${h}.${p}`)) {
    const claims = JSON.parse(Buffer.from(p, 'base64url'));
    if (claims.exp * 1000 > Date.now()) return { role: 'authenticated', uid: claims.sub };
  }
  return { role: 'anon' };
}

// Row-level security: the publisher sees every row, a device only its own screen row.
const visible = (who, table, row) => who.role === 'service' || (table === 'tv_screens' && who.uid && row.device_uid === who.uid);
const matches = (filters, row) => filters.every(([col, val]) => String(row[col]) === val);
const pgError = (status, message, code = 'P0001') => ({ status, body: { code, message, details: null, hint: null } });

function notify(type, record, old) {
  for (const ch of channels) {
    const ids = ch.changes.filter((c) => c.table === 'tv_screens' && (c.event === type || c.event === '*')
      && (!c.filter || matches([c.filter.split('=eq.')], old || record))).map((c) => c.id);
    if (!ids.length || (type === 'UPDATE' && !visible(ch.who, 'tv_screens', record))) continue;
    const row = record || old;
    const data = { schema: 'public', table: 'tv_screens', commit_timestamp: new Date().toISOString(), type, errors: null,
      columns: Object.keys(row).map((name) => ({ name, type: 'text' })), record, old_record: old };
    ch.ws.send(JSON.stringify({ topic: ch.topic, event: 'postgres_changes', payload: { data, ids }, ref: null }));
  }
}

function update(table, row, patch) {
  const old = { ...row };
  Object.assign(row, patch);
  if (table === 'tv_screens') notify('UPDATE', { ...row }, old);
}

function screenOf(who) {
  return db.tv_screens.find((s) => who.uid && s.device_uid === who.uid);
}

function rpc(name, who, params) {
  const screen = screenOf(who);
  if (!screen) return pgError(400, 'No screen registered for this device');
  if (name === 'tv_heartbeat') {
    update('tv_screens', screen, { status: params.p_status ?? null, last_seen_at: new Date().toISOString() });
    const command = screen.command && screen.command.id !== params.p_last_command_id ? screen.command : null;
    return { status: 200, body: { content_version: screen.content_version, command } };
  }
  if (name === 'tv_get_manifest') {
    const own = (t) => db[t].filter((r) => screen.owner_id && r.owner_id === screen.owner_id);
    return { status: 200, body: {
      screen, command: screen.command, layouts: own('tv_layouts'), playlists: own('tv_playlists'),
      media: own('tv_media'), schedules: own('tv_schedules'),
    } };
  }
  return pgError(404, `Could not find the function public.${name}`, 'PGRST202');
}

function rest(method, table, who, query, body, prefer) {
  const rows = db[table];
  if (!rows) return pgError(404, `relation "public.${table}" does not exist`, '42P01');
  const filters = [...query].filter(([k, v]) => !['select', 'order', 'limit', 'columns'].includes(k) && v.startsWith('eq.'))
    .map(([k, v]) => [k, v.slice(3)]);
  const hit = rows.filter((r) => visible(who, table, r) && matches(filters, r));
  const answer = (status, list) => ({ status: prefer.includes('return=representation') ? status : 204, body: list });
  if (method === 'GET') return { status: 200, body: hit };
  if (method === 'POST') {
    const added = [].concat(body).map((r) => ({
      id: crypto.randomUUID(), ...(table === 'tv_screens' ? SCREEN_DEFAULTS : {}), ...r, created_at: new Date().toISOString(),
    }));
    if (added.some((r) => !visible(who, table, r))) {
      return pgError(403, `new row violates row-level security policy for table "${table}"`, '42501');
    }
    rows.push(...added);
    return answer(201, added);
  }
  if (method === 'PATCH') {
    hit.forEach((r) => update(table, r, body));
    return answer(200, hit);
  }
  if (method === 'DELETE') {
    db[table] = rows.filter((r) => !hit.includes(r));
    if (table === 'tv_screens') hit.forEach((r) => notify('DELETE', null, { ...r }));
    return answer(200, hit);
  }
  return pgError(405, `method ${method} not allowed`);
}

function auth(method, path, query, body, who) {
  if (method === 'POST' && path === 'signup') return { status: 200, body: session(crypto.randomUUID()) };
  if (method === 'POST' && path === 'token' && query.get('grant_type') === 'refresh_token') {
    const uid = refreshTokens.get(body.refresh_token);
    if (!uid) return { status: 400, body: { error: 'invalid_grant', error_description: 'Invalid Refresh Token' } };
    refreshTokens.delete(body.refresh_token);
    return { status: 200, body: session(uid) };
  }
  if (method === 'GET' && path === 'user' && who.uid) return { status: 200, body: session(who.uid).user };
  if (method === 'POST' && path === 'logout') return { status: 204 };
  return { status: 401, body: { code: 401, msg: 'invalid JWT' } };
}

function storage(method, path, who, raw, type) {
  const get = path.match(/^object\/authenticated\/(.+)$/);
  if (method === 'GET' && get) {
    const obj = who.role !== 'anon' && objects.get(get[1]);
    return obj ? { status: 200, raw: obj.body, type: obj.type }
      : { status: 404, body: { statusCode: '404', error: 'not_found', message: 'Object not found' } };
  }
  const put = path.match(/^object\/(tv-media\/.+)$/);
  if ((method === 'POST' || method === 'PUT') && put && who.role === 'service') {
    objects.set(put[1], { body: raw, type: type || 'application/octet-stream' });
    return { status: 200, body: { Key: put[1] } };
  }
  return { status: 403, body: { statusCode: '403', error: 'Unauthorized', message: 'not allowed' } };
}

const server = http.createServer((req, res) => {
  const chunks = [];
  req.on('data', (c) => chunks.push(c));
  req.on('end', () => {
    const url = new URL(req.url, 'http://localhost');
    const raw = Buffer.concat(chunks);
    const who = caller((req.headers.authorization || '').replace(/^Bearer /i, '') || req.headers.apikey);
    const part = url.pathname.split('/').filter(Boolean);
    const sub = decodeURIComponent(part.slice(2).join('/'));
    let out;
    try {
      const body = () => (raw.length ? JSON.parse(raw) : {});
      if (part[0] === 'auth') out = auth(req.method, sub, url.searchParams, body(), who);
      else if (part[0] === 'rest' && part[2] === 'rpc') out = rpc(part[3], who, body());
      else if (part[0] === 'rest') out = rest(req.method, part[2], who, url.searchParams, body(), req.headers.prefer || '');
      else if (part[0] === 'storage') out = storage(req.method, sub, who, raw, req.headers['content-type']);
      else out = { status: 404, body: { message: 'not found' } };
    } catch (e) {
      out = pgError(400, e.message, 'PGRST100');
    }
    console.log(`${req.method} ${url.pathname} ${out.status}`);
    res.writeHead(out.status, { 'content-type': out.type || 'application/json' });
    res.end(out.raw || (out.body === undefined || out.status === 204 ? undefined : JSON.stringify(out.body)));
  });
});

// Realtime: the Phoenix channel protocol (vsn 1.0.0) over one websocket per client.
const wss = new WebSocketServer({ server, path: '/realtime/v1/websocket' });
wss.on('connection', (ws) => {
  const reply = (m, response = {}) => ws.send(JSON.stringify({
    topic: m.topic, event: 'phx_reply', payload: { status: 'ok', response }, ref: m.ref ?? null,
  }));
  ws.on('message', (text) => {
    const m = JSON.parse(text);
    if (m.event === 'heartbeat') return reply(m);
    if (m.event === 'phx_join') {
      const cfg = m.payload.config || {};
      const changes = (cfg.postgres_changes || []).map((c) => ({ ...c, id: ++changeId }));
      channels.add({ ws, topic: m.topic, who: caller(m.payload.access_token), changes });
      return reply(m, { postgres_changes: changes });
    }
    if (m.event === 'phx_leave') {
      for (const ch of channels) if (ch.ws === ws && ch.topic === m.topic) channels.delete(ch);
      return reply(m);
    }
    if (m.event === 'access_token') {
      for (const ch of channels) if (ch.ws === ws && ch.topic === m.topic) ch.who = caller(m.payload.access_token);
    }
  });
  ws.on('close', () => { for (const ch of channels) if (ch.ws === ws) channels.delete(ch); });
});

server.listen(PORT, '127.0.0.1', () => console.log(`Supabase stand-in on http://127.0.0.1:${PORT}`));
