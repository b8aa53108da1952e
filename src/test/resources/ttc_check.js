/*
 * Runs the app's TTC pages (src/main/assets/ttc, or the copy the app made in its "ttc" folder) under
 * Node, with a fake `Android` bridge and, for the chart page, a canvas that records what is drawn.
 * Used by the TTC job tests (Robolectric's WebView runs no JavaScript).
 *
 *   node ttc_check.js <ttc dir>
 *       the rule checks of TTCModule.get_ovulations / get_ovulation_with_coverline, called as
 *       TTCOvulationsUpdateManager calls them; ends with "N passed, N failed", exit 1 on a failure
 *   node ttc_check.js <ttc dir> <page.html> <calls file>
 *       loads the page, runs each line of the calls file (a "javascript:" URL the app loaded) and
 *       prints one JSON line per Android bridge call: {"call": name, "args": [...]}, then, when the
 *       page has a canvas, {"drawn": {...}} with what the last drawing put on it
 */
'use strict';
var fs = require('fs');
var path = require('path');
var vm = require('vm');
var zlib = require('zlib');

var dir = process.argv[2];

// ---- a canvas that records its drawing and makes real (white) PNG images ----
var CRC_TABLE = [];
for (var n = 0; n < 256; n++) {
    var c = n;
    for (var k = 0; k < 8; k++) {
        c = c & 1 ? 0xedb88320 ^ (c >>> 1) : c >>> 1;
    }
    CRC_TABLE[n] = c >>> 0;
}

function crc32(buf) {
    var crc = 0xffffffff;
    for (var i = 0; i < buf.length; i++) {
        crc = CRC_TABLE[(crc ^ buf[i]) & 0xff] ^ (crc >>> 8);
    }
    return (crc ^ 0xffffffff) >>> 0;
}

function chunk(type, data) {
    var len = Buffer.alloc(4);
    len.writeUInt32BE(data.length);
    var body = Buffer.concat([Buffer.from(type, 'ascii'), data]);
    var crc = Buffer.alloc(4);
    crc.writeUInt32BE(crc32(body));
    return Buffer.concat([len, body, crc]);
}

function whitePng(w, h) {
    var header = Buffer.alloc(13);
    header.writeUInt32BE(w, 0);
    header.writeUInt32BE(h, 4);
    header[8] = 8;   // bit depth
    header[9] = 2;   // RGB
    var raw = Buffer.alloc((w * 3 + 1) * h, 255);
    for (var y = 0; y < h; y++) {
        raw[y * (w * 3 + 1)] = 0;
    }
    return Buffer.concat([Buffer.from([0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a]),
        chunk('IHDR', header), chunk('IDAT', zlib.deflateSync(raw)), chunk('IEND', Buffer.alloc(0))]);
}

function Canvas() {
    this.width = 1;
    this.height = 1;
    this.style = {};
    this.ops = [];
}

Canvas.prototype.getContext = function () {
    var canvas = this;
    var ctx = {fillStyle: '#000000', strokeStyle: '#000000', lineWidth: 1, font: '', textAlign: '', textBaseline: ''};
    var dash = [];
    var path = [];
    function op(o) {
        canvas.ops.push(o);
    }
    ctx.setTransform = function () {};
    ctx.save = function () {};
    ctx.restore = function () {};
    ctx.setLineDash = function (d) { dash = d.slice(); };
    ctx.beginPath = function () { path = []; };
    ctx.moveTo = function (x, y) { path.push(['M', x, y]); };
    ctx.lineTo = function (x, y) { path.push(['L', x, y]); };
    ctx.arc = function (x, y, r) { path.push(['A', x, y, r]); };
    ctx.stroke = function () { op({op: 'stroke', color: ctx.strokeStyle, dash: dash.length > 0, path: path}); };
    ctx.fill = function () { op({op: 'fill', color: ctx.fillStyle, path: path}); };
    ctx.fillRect = function (x, y, w, h) { op({op: 'rect', color: ctx.fillStyle, x: x, y: y, w: w, h: h}); };
    ctx.fillText = function (s, x, y) { op({op: 'text', color: ctx.fillStyle, s: String(s), x: x, y: y}); };
    ctx.drawImage = function () {};
    // a new drawing starts with a white fill of the whole canvas
    canvas.ops = [];
    return ctx;
};

Canvas.prototype.toDataURL = function () {
    return 'data:image/png;base64,' + whitePng(this.width, this.height).toString('base64');
};

// What the drawing shows: texts with their colours, strokes (lines and circles) with their colours.
function drawn(canvas) {
    var texts = [], lines = [], circles = [], dots = [];
    canvas.ops.forEach(function (o) {
        if (o.op === 'text') {
            texts.push([o.s, o.color]);
        } else if (o.op === 'stroke' && o.path.length && o.path[0][0] === 'A') {
            circles.push([o.color, Math.round(o.path[0][1]), Math.round(o.path[0][2])]);
        } else if (o.op === 'stroke' && o.path.length === 2) {
            lines.push([o.color, o.dash, Math.round(o.path[0][1]), Math.round(o.path[0][2]),
                Math.round(o.path[1][1]), Math.round(o.path[1][2])]);
        } else if (o.op === 'fill' && o.path.length && o.path[0][0] === 'A') {
            dots.push([o.color, Math.round(o.path[0][1]), Math.round(o.path[0][2])]);
        }
    });
    return {width: canvas.width, height: canvas.height, texts: texts, lines: lines, circles: circles, dots: dots};
}

// ---- the page: its scripts in one VM context ----
function loadPage(htmlName, onCall) {
    var elements = {chart: new Canvas(), scroller: {style: {}, scrollLeft: 0, scrollWidth: 0, clientWidth: 360,
        addEventListener: function () {}}};
    var Android = new Proxy({}, {
        get: function (target, name) {
            return function () {
                onCall(String(name), Array.prototype.slice.call(arguments));
            };
        }
    });
    var window = {innerWidth: 360, innerHeight: 560, devicePixelRatio: 1, addEventListener: function () {}};
    var document = {
        body: {style: {}},
        getElementById: function (id) { return elements[id] || null; },
        createElement: function () { return new Canvas(); }
    };
    var context = vm.createContext({Android: Android, console: console, window: window, document: document,
        setTimeout: function () {}});
    var html = fs.readFileSync(path.join(dir, htmlName), 'utf8');
    var re = /<script([^>]*)>([\s\S]*?)<\/script>/g, m, count = 0;
    while ((m = re.exec(html)) !== null) {
        var src = /src="([^"]+)"/.exec(m[1]);
        var code = src ? fs.readFileSync(path.join(dir, src[1]), 'utf8') : m[2];
        vm.runInContext(code, context, {filename: src ? src[1] : htmlName});
        count++;
    }
    if (count === 0) {
        throw new Error(htmlName + ' loads no script');
    }
    return {context: context, canvas: /<canvas/.test(html) ? elements.chart : null};
}

if (process.argv.length > 4) {
    var page = loadPage(process.argv[3], function (name, args) {
        console.log(JSON.stringify({call: name, args: args}));
    });
    fs.readFileSync(process.argv[4], 'utf8').split('\n').forEach(function (url) {
        if (url.indexOf('javascript:') === 0) {
            vm.runInContext(url.substring('javascript:'.length), page.context);
        }
    });
    if (page.canvas) {
        console.log(JSON.stringify({drawn: drawn(page.canvas)}));
    }
    process.exit(0);
}

// ---- rule checks ----
var passed = 0, failed = 0;

function check(name, actual, expected) {
    if (JSON.stringify(actual) === JSON.stringify(expected)) {
        passed++;
        console.log('ok   ' + name);
    } else {
        failed++;
        console.log('FAIL ' + name + ': got ' + JSON.stringify(actual) + ', expected ' + JSON.stringify(expected));
    }
}

function javaList(list) {            // ArrayList<Integer>.toString()
    return '[' + list.join(', ') + ']';
}

function runJavascriptFunction(page, funcName, params) {   // TTCWebView.runJavascriptFunction
    vm.runInContext(funcName + '(' + params.join(',') + ')', page.context);
}

// NewDatabaseUtilities.processTTCDataCursor(c, false): other_data keys, then the core columns
function note(yyyymmdd, fields) {
    var other = {
        ttc_opk: 0, ttc_fm: 0, ttc_ferning: 0, ttc_ovw: 0, ttc_artiinsem: 0, ttc_intrainsem: 0,
        ttc_vitro: 0, pregnancy_test: 0, temp_hhmmss: 0, temp_disregarded: 0,
        intimacy_protection: 0, intimacy_position: 0, intimacy_orgasm: 0
    };
    var core = {id: yyyymmdd % 100000, yyyymmdd: yyyymmdd, temp: 0, cm: 0, co_position: 0, co_texture: 0, co_opening: 0};
    Object.keys(fields).forEach(function (k) {
        if (k in core) { core[k] = fields[k]; } else { other[k] = fields[k]; }
    });
    Object.keys(core).forEach(function (k) { other[k] = core[k]; });
    return other;
}

function day(start, offset) {       // yyyymmdd of start + offset days
    var d = new Date(Date.UTC(Math.floor(start / 10000), Math.floor(start / 100) % 100 - 1, start % 100) + offset * 86400000);
    return d.getUTCFullYear() * 10000 + (d.getUTCMonth() + 1) * 100 + d.getUTCDate();
}

// TTCManager.formatTTCDataParams + formatOtherData
function formatTTCDataParams(notes, periods, methods, ovulations) {
    var settings = {TempUnitKey: '0', WeightUnitKey: '0'};
    ['BBTTTCMethodKey', 'OPKTTCMethodKey', 'CMTTCMethodKey', 'COTTCMethodKey', 'FMTTCMethodKey',
        'OVWTTCMethodKey', 'FERNTTCMethodKey', 'AITTCMethodKey', 'IVFTTCMethodKey', 'IUITTCMethodKey']
        .forEach(function (k) { settings[k] = methods.indexOf(k) >= 0 ? '1' : '0'; });
    settings.TTCModeKey = 1;
    settings.TTCPredictUsingLutealKey = '0';
    return JSON.stringify({
        periods: periods, moods: [], symptoms: [], pills: [], settings: settings,
        ovulations: ovulations || [], notes: notes
    });
}

// TTCOvulationsUpdateManager.saveOvulationData + new TTCOvulation(JSONObject)
function parseAnswer(text) {
    var obj = JSON.parse(text);
    var arr = typeof obj.ovulations === 'string' ? JSON.parse(obj.ovulations) : obj.ovulations;
    var fields = ['id', 'cycle', 'ov_master', 'ov_temp', 'ov_temp_type', 'ov_temp_manual', 'ov_watch',
        'ov_opk', 'ov_fm', 'ov_ferning', 'ov_manual', 'dirty'];
    return {
        status: obj.status | 0,
        rows: arr.map(function (o) {
            var row = {};
            fields.forEach(function (f) {
                if (typeof o[f] !== 'number' || Math.floor(o[f]) !== o[f]) {
                    throw new Error('field ' + f + ' is not an int: ' + JSON.stringify(o[f]));
                }
                row[f] = o[f];
            });
            ['ov_temp_coverline', 'ov_temp_manual_coverline'].forEach(function (f) {
                if (typeof o[f] !== 'number' || !isFinite(o[f])) {
                    throw new Error('field ' + f + ' is not a finite number');
                }
                row[f] = o[f];
            });
            return row;
        })
    };
}

var answers = [];
var page = loadPage('ttc.html', function (name, args) {
    if (name === 'set_ovulations') {
        if (typeof args[0] !== 'string') {
            throw new Error('set_ovulations expects a String argument');
        }
        answers.push(args[0]);
    }
});

function lastAnswer() {
    return parseAnswer(answers[answers.length - 1]);
}

// three cycles
var A = 20240101, B = 20240129, C = 20240226;
var periods = [
    {id: 1, yyyymmdd: A, period_type: 0}, {id: 2, yyyymmdd: day(A, 4), period_type: 1},
    {id: 3, yyyymmdd: B, period_type: 0}, {id: 4, yyyymmdd: day(B, 4), period_type: 1},
    {id: 5, yyyymmdd: C, period_type: 0}
];

// Cycle A: clear shift on cycle day 16, a disregarded spike on day 8, OPK positive on day 13,
// egg-white mucus days 11-14 then creamy.
var tempsA = [36.40, 36.35, 36.45, 36.40, 36.30, 36.35, 36.40, 37.20, 36.45, 36.40,
    36.35, 36.50, 36.40, 36.45, 36.30, 36.75, 36.80, 36.85, 36.80, 36.90,
    36.85, 36.90, 36.80, 36.85, 36.90, 36.80, 36.75, 36.70];
var notesA = tempsA.map(function (t, i) {
    var f = {temp: t};
    if (i === 7) { f.temp_disregarded = 1; }
    if (i === 11) { f.ttc_opk = 1; }
    if (i === 12 || i === 13) { f.ttc_opk = 2; }
    if (i >= 10 && i <= 13) { f.cm = 5; }
    if (i === 8 || i === 9 || i === 14 || i === 15) { f.cm = 3; }
    if (i >= 16) { f.cm = 1; }
    return note(day(A, i), f);
});

// Cycle B: no temperatures, OPK positive on cycle day 14 (negative before), fertility monitor
// peak on day 13, cervix high/soft/open days 11-13, watch fertile days 11-12 then ovulation on 13,
// full ferning days 12-13.
var notesB = [];
for (var i = 8; i < 20; i++) {
    var f = {ttc_opk: i === 13 ? 2 : 1, ttc_fm: i === 12 ? 3 : (i >= 10 && i < 12 ? 2 : 1)};
    if (i >= 10 && i <= 12) { f.co_position = 3; f.co_texture = 3; f.co_opening = 3; }
    else { f.co_position = 1; f.co_texture = 1; f.co_opening = 1; }
    f.ttc_ovw = i === 12 ? 3 : (i === 10 || i === 11 ? 2 : 1);
    f.ttc_ferning = i === 11 || i === 12 ? 3 : (i === 10 ? 2 : 1);
    notesB.push(note(day(B, i), f));
}

// Cycle C (open): slow rise - the third high temperature is only 0.1 above, a fourth confirms.
var tempsC = [36.50, 36.45, 36.40, 36.50, 36.45, 36.40, 36.50, 36.45, 36.50, 36.40,
    36.45, 36.50, 36.60, 36.62, 36.60, 36.65, 36.70];
var notesC = tempsC.map(function (t, i) { return note(day(C, i), {temp: t}); });

var allMethods = ['BBTTTCMethodKey', 'OPKTTCMethodKey', 'CMTTCMethodKey', 'COTTCMethodKey', 'FMTTCMethodKey',
    'OVWTTCMethodKey', 'FERNTTCMethodKey'];

// 1. two dirty cycles (all = 0), as sendNotesForEvaluation sends them
runJavascriptFunction(page, 'TTCModule.get_ovulations', [
    javaList([A, B]),
    formatTTCDataParams(notesA.concat(notesB), periods, allMethods),
    JSON.stringify({platform: 'android', all: 0})
]);
check('one set_ovulations call', answers.length, 1);
var ans = lastAnswer();
check('status 1 for listed cycles', ans.status, 1);
check('one row per listed cycle', ans.rows.map(function (r) { return r.cycle; }), [A, B]);
var a = ans.rows[0], b = ans.rows[1];
check('A: BBT ovulation is the day before the shift', a.ov_temp, 20240115);
check('A: coverline = max of previous six + 0.05 (disregarded spike skipped)', a.ov_temp_coverline, 36.55);
check('A: standard three-over-six rule', a.ov_temp_type, 1);
check('A: OPK ovulation the day after the first positive', a.ov_opk, 20240114);
check('A: master from BBT', a.ov_master, 20240115);
check('A: no manual values', [a.ov_temp_manual, a.ov_temp_manual_coverline, a.ov_manual], [0, 0, 0]);
check('B: no temperatures, no BBT ovulation', [b.ov_temp, b.ov_temp_coverline], [0, 0]);
check('B: OPK ovulation', b.ov_opk, 20240212);
check('B: fertility monitor ovulation the day after the peak', b.ov_fm, 20240211);
check('B: watch ovulation on the day it reports it', b.ov_watch, 20240210);
check('B: ferning ovulation on the last full-ferning day', b.ov_ferning, 20240210);
check('B: master from OPK (BBT has no result)', b.ov_master, 20240212);
check('rows are clean', [a.dirty, b.dirty], [0, 0]);

// 2. all data (all = 1) -> status 2 with every period start
runJavascriptFunction(page, 'TTCModule.get_ovulations', [
    javaList([]),
    formatTTCDataParams(notesA.concat(notesB, notesC), periods, allMethods),
    JSON.stringify({platform: 'android', all: 1})
]);
ans = lastAnswer();
check('all: status 2', ans.status, 2);
check('all: every cycle', ans.rows.map(function (r) { return r.cycle; }), [A, B, C]);
var cRow = ans.rows[2];
check('C: slow rise confirmed by a fourth high temperature', [cRow.ov_temp, cRow.ov_temp_type, cRow.ov_temp_coverline], [20240308, 2, 36.55]);

// 3. BBT and OPK disabled: master from the mucus peak (cycle A), cervix peak (cycle B)
runJavascriptFunction(page, 'TTCModule.get_ovulations', [
    javaList([A, B]),
    formatTTCDataParams(notesA.concat(notesB), periods, ['CMTTCMethodKey', 'COTTCMethodKey']),
    JSON.stringify({platform: 'android', all: 0})
]);
ans = lastAnswer();
check('A: master is the mucus peak day when only CM/CO are on', ans.rows[0].ov_master, 20240114);
check('B: master is the last high/soft/open cervix day', ans.rows[1].ov_master, 20240210);
check('A: BBT ovulation still stored for the chart', ans.rows[0].ov_temp, 20240115);

// 4. moved coverline (ActivityTTCChartSettingsMoveCoverline -> coverlineHasChanged)
runJavascriptFunction(page, 'TTCModule.get_ovulations', [
    javaList([A]), formatTTCDataParams(notesA, periods, allMethods), JSON.stringify({platform: 'android', all: 0})
]);
var stored = JSON.parse(answers[answers.length - 1]).ovulations[0];
stored.id = 7;
runJavascriptFunction(page, 'TTCModule.get_ovulation_with_coverline', [
    JSON.stringify(stored), String(36.6), String(20240116), JSON.stringify({platform: 'android', all: 0})
]);
ans = lastAnswer();
var moved = ans.rows[0];
check('coverline: status 1, same cycle', [ans.status, moved.cycle, moved.id], [1, A, 7]);
check('coverline: manual date and coverline', [moved.ov_temp_manual, moved.ov_temp_manual_coverline], [20240116, 36.6]);
check('coverline: computed values kept', [moved.ov_temp, moved.ov_temp_coverline], [20240115, 36.55]);
check('coverline: master follows the moved BBT ovulation', moved.ov_master, 20240116);

// 5. a later recomputation keeps the manual coverline; a manual ovulation (type 4) wins
var withManual = periods.concat([{id: 9, yyyymmdd: 20240113, period_type: 4}]);
runJavascriptFunction(page, 'TTCModule.get_ovulations', [
    javaList([A]), formatTTCDataParams(notesA, withManual, allMethods, [moved]),
    JSON.stringify({platform: 'android', all: 0})
]);
var again = lastAnswer().rows[0];
check('recompute keeps manual coverline', [again.ov_temp_manual, again.ov_temp_manual_coverline], [20240116, 36.6]);
check('manual ovulation stored and master', [again.ov_manual, again.ov_master], [20240113, 20240113]);

// 6. clearing the moved coverline (0 or less) returns to the computed BBT ovulation
runJavascriptFunction(page, 'TTCModule.get_ovulation_with_coverline', [
    JSON.stringify(moved), String(0.0), String(0), JSON.stringify({platform: 'android', all: 0})
]);
var cleared = lastAnswer().rows[0];
check('cleared coverline', [cleared.ov_temp_manual, cleared.ov_temp_manual_coverline, cleared.ov_master], [0, 0, 20240115]);

// 7. a cycle with no data still gets a (zero) row, so it is not re-sent as new every start
runJavascriptFunction(page, 'TTCModule.get_ovulations', [
    javaList([C]), formatTTCDataParams([], periods, allMethods), JSON.stringify({platform: 'android', all: 0})
]);
ans = lastAnswer();
check('empty cycle gives a zero row', [ans.status, ans.rows.length, ans.rows[0].cycle, ans.rows[0].ov_master], [1, 1, C, 0]);

console.log(passed + ' passed, ' + failed + ' failed');
process.exit(failed > 0 ? 1 : 0);
