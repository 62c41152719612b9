// Stand-in for the hub (a program on another computer, not in this repo): serves clips from DIR
// and talks to speakers over a WebSocket on /speaker. Lines typed on stdin go to every speaker.
// Usage: node stubs/hub.js PORT TOKEN DIR   (TOKEN "" for none)
const http = require('http'), fs = require('fs'), path = require('path'), readline = require('readline');
const { WebSocketServer } = require('ws');
const [port, token, dir] = process.argv.slice(2);
const authed = (req) => !token || req.headers.authorization === `Bearer ${token}`;
const pathOf = (req) => new URL(req.url, 'http://hub').pathname;

const server = http.createServer((req, res) => {
  if (!authed(req)) return res.writeHead(401).end();
  const p = pathOf(req), file = path.join(dir, decodeURIComponent(p.slice('/clips/'.length)));
  if (!p.startsWith('/clips/') || !fs.statSync(file, { throwIfNoEntry: false })?.isFile()) return res.writeHead(404).end();
  fs.createReadStream(file).pipe(res);
});

const wss = new WebSocketServer({ noServer: true });
server.on('upgrade', (req, socket, head) => {
  if (pathOf(req) !== '/speaker' || !authed(req)) return socket.end('HTTP/1.1 401 Unauthorized\r\n\r\n');
  wss.handleUpgrade(req, socket, head, (ws) => {
    console.log('speaker connected');
    ws.on('message', (m, binary) => binary || console.log('<- ' + m));
    ws.on('close', () => console.log('speaker left'));
  });
});

const all = (data) => wss.clients.forEach((ws) => ws.send(data));
const frame = (tag, bytes) => Buffer.concat([Buffer.from([tag]), bytes]);
readline.createInterface({ input: process.stdin }).on('line', (typed) => {
  const line = typed.trim(), [cmd, file] = line.split(/\s+/, 2);
  if (line.startsWith('{')) all(line);
  else if (cmd === 'image') all(frame(0x01, fs.readFileSync(file)));
  else if (cmd === 'audio') {
    // 16-bit mono 16 kHz PCM, 100 ms a frame
    const pcm = fs.readFileSync(file).subarray(file.endsWith('.wav') ? 44 : 0);
    let at = 0;
    const timer = setInterval(() => at < pcm.length ? all(frame(0x02, pcm.subarray(at, at += 3200))) : clearInterval(timer), 100);
  }
});
server.listen(port, () => console.log(`hub on port ${port}`));
