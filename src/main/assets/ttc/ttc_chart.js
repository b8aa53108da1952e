/*
 * Chart drawing for ttc_chart.html (ActivityTTCChart's TTCWebView and ActivityCharts' ChartWebView).
 * Needs ttc.js (TTCModule) first. Plain canvas drawing.
 *
 * Java calls:
 *   TTCModule.load_chart(dates, params, options)
 *     dates   - period start dates (yyyymmdd) to chart
 *     params  - {periods, settings, moods, symptoms, pills, ovulations, notes}
 *     options - {platform, kind, mode, start_chart_on, fixed_height, ...}; kind "ttc" draws the
 *               cycle chart (mode "compare" overlays two cycles), the other kinds (weight, temp,
 *               symptoms, step, sleep, nutrition, water, exercise, exercise_min) draw a day chart
 *               over the given periods with min_value, max_value, goal, yincrement.
 *   TTCModule.get_chart_images_count(options) -> Android.set_chart_images_count("n")
 *   TTCModule.get_chart_image(index, options) -> Android.set_chart_image("data:image/png;base64,...")
 *     (the images are vertical strips of the chart, left to right, all of the same height)
 *   chart.show_symptom(id), chart.hide_symptom(id)
 * Callbacks: Android.chart_loaded() after every draw from load_chart;
 *   Android.left_end_of_chart_reached(start, end) / right_end_of_chart_reached(start, end) when the
 *   user scrolls a day chart to an end and more periods exist that way (start and end are the
 *   yyyymmdd of the period start at that end).
 */
(function (M) {
    'use strict';

    var U = M.util;
    var CYCLE_COLORS = ['#0800d6', '#ff7f00'];
    var COVERLINE_COLOR = '#d0021b';
    var MOVED_COVERLINE_COLOR = '#bd10e0';
    var OVULATION_COLOR = '#2e9e3e';
    var PERIOD_COLOR = '#e0245e';
    var GRID_COLOR = '#e6e6e6';
    var TEXT_COLOR = '#555555';
    var SLICE_WIDTH = 1024;

    var state = null;
    var suppressEdges = false;
    var edgeFired = false;

    function android(name, args) {
        if (typeof Android !== 'undefined' && Android && typeof Android[name] === 'function') {
            Android[name].apply(Android, args || []);
        }
    }

    function todayYmd() {
        var d = new Date();
        return d.getFullYear() * 10000 + (d.getMonth() + 1) * 100 + d.getDate();
    }

    function shortDate(ymd) {
        return (Math.floor(ymd / 100) % 100) + '/' + (ymd % 100);
    }

    function canvas() {
        return document.getElementById('chart');
    }

    function scroller() {
        return document.getElementById('scroller');
    }

    function setupCanvas(width, height) {
        var c = canvas();
        var ratio = window.devicePixelRatio || 1;
        c.width = Math.ceil(width * ratio);
        c.height = Math.ceil(height * ratio);
        c.style.width = width + 'px';
        c.style.height = height + 'px';
        var ctx = c.getContext('2d');
        ctx.setTransform(ratio, 0, 0, ratio, 0, 0);
        ctx.fillStyle = '#ffffff';
        ctx.fillRect(0, 0, width, height);
        ctx.textBaseline = 'middle';
        return ctx;
    }

    function line(ctx, x1, y1, x2, y2, color, width, dash) {
        ctx.save();
        ctx.strokeStyle = color;
        ctx.lineWidth = width || 1;
        if (dash) {
            ctx.setLineDash(dash);
        }
        ctx.beginPath();
        ctx.moveTo(x1, y1);
        ctx.lineTo(x2, y2);
        ctx.stroke();
        ctx.restore();
    }

    function text(ctx, s, x, y, color, font, align) {
        ctx.fillStyle = color || TEXT_COLOR;
        ctx.font = font || '11px sans-serif';
        ctx.textAlign = align || 'center';
        ctx.fillText(s, x, y);
    }

    function dot(ctx, x, y, r, color, hollow) {
        ctx.beginPath();
        ctx.arc(x, y, r, 0, Math.PI * 2);
        if (hollow) {
            ctx.fillStyle = '#ffffff';
            ctx.fill();
            ctx.strokeStyle = color;
            ctx.lineWidth = 1.5;
            ctx.stroke();
        } else {
            ctx.fillStyle = color;
            ctx.fill();
        }
    }

    function niceStep(range) {
        var raw = range / 5;
        if (raw <= 0) {
            return 1;
        }
        var p = Math.pow(10, Math.floor(Math.log(raw) / Math.LN10));
        var f = raw / p;
        return (f <= 1 ? 1 : f <= 2 ? 2 : f <= 5 ? 5 : 10) * p;
    }

    function tempUnit(settings) {
        return settings && String(settings.TempUnitKey) === '1' ? 'F' : 'C';
    }

    function toUnitTemp(c, unit) {
        return unit === 'F' ? c * 9 / 5 + 32 : c;
    }

    // ------------------------------------------------------------------ TTC cycle chart

    var CM_MARKS = ['', 'D', 'S', 'C', 'W', 'E'];
    var FM_MARKS = ['', 'L', 'H', 'P'];
    var OVW_MARKS = ['', '\u2013', 'F', 'O'];
    var FERN_MARKS = ['', 'N', 'P', 'F'];
    var TEST_MARKS = ['', '\u2013', '+'];
    var POSITION_MARKS = ['-', 'L', 'M', 'H'];
    var TEXTURE_MARKS = ['-', 'F', 'M', 'S'];
    var OPENING_MARKS = ['-', 'C', 'M', 'O'];

    function buildCycle(start, p) {
        var starts = U.periodStarts(p.periods);
        var end = U.cycleEnd(start, starts);
        var notes = U.notesInRange(p.notes, start, end);
        var last = end;
        if (last === 0) {
            last = Math.max(todayYmd(), notes.length ? U.num(notes[notes.length - 1].yyyymmdd) : start);
            last = Math.min(last, U.addDays(start, 59));
            last = Math.max(last, U.addDays(start, 27));
        }
        var ov = null;
        (p.ovulations || []).forEach(function (o) {
            if (U.num(o.cycle) === start) {
                ov = o;
            }
        });
        if (!ov) {
            ov = U.computeCycle(start, end, p.notes, p.periods, p.settings, null);
        }
        var periodEnd = start;
        (p.periods || []).forEach(function (x) {
            var d = U.num(x.yyyymmdd);
            if (U.num(x.period_type) === 1 && d >= start && d <= last && (periodEnd === start || d < periodEnd)) {
                periodEnd = d;
            }
        });
        var byDay = {};
        notes.forEach(function (n) {
            byDay[U.daysBetween(start, U.num(n.yyyymmdd))] = n;
        });
        return {
            start: start, end: end, last: last, days: U.daysBetween(start, last) + 1, notes: notes,
            byDay: byDay, ov: ov, periodDays: U.daysBetween(start, periodEnd) + 1,
            mucusPeak: U.mucusPeak(notes), cervixPeak: U.cervixPeak(notes)
        };
    }

    function ttcRows(p, cycles) {
        var s = p.settings;
        var K = M.KEYS;
        var rows = [{label: 'Period', mark: function (c, i) {
            return i < c.periodDays ? '\u25cf' : '';
        }, color: PERIOD_COLOR}];
        if (U.isEnabled(s, K.OPK)) {
            rows.push({label: 'OPK', mark: function (c, i, n) {
                return n ? (U.num(n.ttc_opk) === 2 ? '+' : U.num(n.ttc_opk) === 1 ? '\u2013' : '') : '';
            }, ovulation: function (c) { return U.num(c.ov.ov_opk); }});
        }
        if (U.isEnabled(s, K.CM)) {
            rows.push({label: 'CM', mark: function (c, i, n) {
                return n ? (CM_MARKS[U.num(n.cm)] || '') : '';
            }, ovulation: function (c) { return c.mucusPeak; }});
        }
        if (U.isEnabled(s, K.CO)) {
            rows.push({label: 'Cervix', small: true, mark: function (c, i, n) {
                if (!n || (U.num(n.co_position) + U.num(n.co_texture) + U.num(n.co_opening)) === 0) {
                    return '';
                }
                return (POSITION_MARKS[U.num(n.co_position)] || '-') + (TEXTURE_MARKS[U.num(n.co_texture)] || '-') +
                    (OPENING_MARKS[U.num(n.co_opening)] || '-');
            }, ovulation: function (c) { return c.cervixPeak; }});
        }
        if (U.isEnabled(s, K.FM)) {
            rows.push({label: 'FM', mark: function (c, i, n) {
                return n ? (FM_MARKS[U.num(n.ttc_fm)] || '') : '';
            }, ovulation: function (c) { return U.num(c.ov.ov_fm); }});
        }
        if (U.isEnabled(s, K.OVW)) {
            rows.push({label: 'OvWatch', mark: function (c, i, n) {
                return n ? (OVW_MARKS[U.num(n.ttc_ovw)] || '') : '';
            }, ovulation: function (c) { return U.num(c.ov.ov_watch); }});
        }
        if (U.isEnabled(s, K.FERN)) {
            rows.push({label: 'Ferning', mark: function (c, i, n) {
                return n ? (FERN_MARKS[U.num(n.ttc_ferning)] || '') : '';
            }, ovulation: function (c) { return U.num(c.ov.ov_ferning); }});
        }
        if (U.isEnabled(s, K.AI) || U.isEnabled(s, K.IUI) || U.isEnabled(s, K.IVF)) {
            rows.push({label: 'Insem.', small: true, mark: function (c, i, n) {
                if (!n) {
                    return '';
                }
                return U.num(n.ttc_vitro) > 0 ? 'IVF' : U.num(n.ttc_intrainsem) > 0 ? 'IUI' :
                    U.num(n.ttc_artiinsem) > 0 ? 'AI' : '';
            }});
        }
        rows.push({label: 'Sex', mark: function (c, i, n) {
            return n && U.num(n.intimate) > 0 ? '\u2665' : '';
        }, color: PERIOD_COLOR});
        var anyTest = cycles.some(function (c) {
            return c.notes.some(function (n) { return U.num(n.pregnancy_test) > 0; });
        });
        if (anyTest) {
            rows.push({label: 'Preg. test', small: true, mark: function (c, i, n) {
                return n ? (TEST_MARKS[U.num(n.pregnancy_test)] || '') : '';
            }});
        }
        return rows;
    }

    function drawTTC(st) {
        var p = st.params;
        var compare = st.options.mode === 'compare' && st.dates.length > 1;
        var starts = compare ? st.dates.slice(0, 2) : st.dates.slice(0, 1);
        var cycles = starts.map(function (d) { return buildCycle(U.num(d), p); });
        var unit = tempUnit(p.settings);
        var dayW = 26, leftW = 62, headRowH = 16;
        var headH = headRowH * (1 + cycles.length) + 6;
        var tempH = 240;
        var rows = ttcRows(p, cycles);
        var rowH = compare ? 28 : 18;
        var days = 0;
        cycles.forEach(function (c) { days = Math.max(days, c.days); });
        if (cycles.length === 0) {
            var ctx0 = setupCanvas(Math.max(window.innerWidth || 320, 200), 120);
            text(ctx0, 'No period to chart', (window.innerWidth || 320) / 2, 60, TEXT_COLOR, '14px sans-serif');
            return {width: 0, x: function () { return 0; }};
        }
        var width = leftW + days * dayW + 12;
        var height = headH + tempH + 16 + rows.length * rowH + 8;
        if (st.options.fixed_height && window.innerHeight > height) {
            height = window.innerHeight;
        }
        var ctx = setupCanvas(width, height);
        var tempTop = headH + 6, tempBottom = tempTop + tempH;
        function xOf(i) { return leftW + i * dayW + dayW / 2; }

        // temperature range in the display unit
        var values = [];
        cycles.forEach(function (c) {
            c.notes.forEach(function (n) {
                if (U.num(n.temp) > 0) {
                    values.push(toUnitTemp(U.num(n.temp), unit));
                }
            });
            [U.num(c.ov.ov_temp_coverline), U.num(c.ov.ov_temp_manual_coverline)].forEach(function (cl) {
                if (cl > 0) {
                    values.push(toUnitTemp(cl, unit));
                }
            });
        });
        var step = unit === 'F' ? 0.2 : 0.1;
        var minT = values.length ? Math.min.apply(null, values) : toUnitTemp(36.2, unit);
        var maxT = values.length ? Math.max.apply(null, values) : toUnitTemp(37.0, unit);
        minT = Math.floor(minT / step - 1e-6) * step - step;
        maxT = Math.ceil(maxT / step + 1e-6) * step + step;
        if (maxT - minT < step * 6) {
            maxT = minT + step * 6;
        }
        function yOf(t) { return tempTop + (maxT - t) / (maxT - minT) * tempH; }

        // fertile window (five days before the master ovulation to the day after) of the first cycle
        if (!compare && U.num(cycles[0].ov.ov_master) > 0) {
            var ovIndex = U.daysBetween(cycles[0].start, U.num(cycles[0].ov.ov_master));
            var from = Math.max(0, ovIndex - 5), to = Math.min(days - 1, ovIndex + 1);
            if (to >= from) {
                ctx.fillStyle = 'rgba(46,158,62,0.08)';
                ctx.fillRect(leftW + from * dayW, tempTop, (to - from + 1) * dayW, tempH);
            }
        }

        // grid and temperature labels
        var stepPx = tempH / ((maxT - minT) / step);
        var labelEvery = Math.max(1, Math.ceil(14 / stepPx));
        var k = 0;
        for (var t = maxT; t >= minT - 1e-6; t -= step, k++) {
            var y = yOf(t);
            line(ctx, leftW, y, width - 12, y, GRID_COLOR, 1);
            if (k % labelEvery === 0) {
                text(ctx, t.toFixed(unit === 'F' ? 1 : 2), leftW - 4, y, TEXT_COLOR, '10px sans-serif', 'right');
            }
        }
        text(ctx, '\u00b0' + unit, 4, tempBottom - 6, TEXT_COLOR, 'bold 10px sans-serif', 'left');
        for (var i = 0; i <= days; i++) {
            var x = leftW + i * dayW;
            line(ctx, x, headH, x, height - 8, GRID_COLOR, 1);
        }

        // header: cycle day and dates
        text(ctx, 'Day', 4, headRowH / 2 + 2, TEXT_COLOR, '10px sans-serif', 'left');
        for (i = 0; i < days; i++) {
            text(ctx, String(i + 1), xOf(i), headRowH / 2 + 2, TEXT_COLOR, 'bold 10px sans-serif');
        }
        cycles.forEach(function (c, ci) {
            var yRow = headRowH * (ci + 1) + headRowH / 2 + 2;
            text(ctx, shortDate(c.start), 4, yRow, CYCLE_COLORS[ci], '9px sans-serif', 'left');
            for (var d = 0; d < c.days; d++) {
                var ymd = U.addDays(c.start, d);
                text(ctx, shortDate(ymd), xOf(d), yRow, CYCLE_COLORS[ci], '8px sans-serif');
            }
        });

        // coverlines, ovulation lines, temperatures
        cycles.forEach(function (c, ci) {
            var color = CYCLE_COLORS[ci];
            var x0 = leftW, x1 = leftW + c.days * dayW;
            var computed = U.num(c.ov.ov_temp_coverline);
            var moved = U.num(c.ov.ov_temp_manual_coverline);
            if (computed > 0) {
                var yc = yOf(toUnitTemp(computed, unit));
                line(ctx, x0, yc, x1, yc, compare ? color : COVERLINE_COLOR, moved > 0 ? 1 : 2, moved > 0 ? [2, 3] : null);
            }
            if (moved > 0) {
                var ym = yOf(toUnitTemp(moved, unit));
                line(ctx, x0, ym, x1, ym, compare ? color : MOVED_COVERLINE_COLOR, 2, [6, 4]);
                text(ctx, 'moved', x1 - 2, ym - 7, compare ? color : MOVED_COVERLINE_COLOR, '9px sans-serif', 'right');
            }
            var master = U.num(c.ov.ov_master);
            if (master > 0) {
                var xi = xOf(U.daysBetween(c.start, master));
                line(ctx, xi, tempTop, xi, tempBottom, compare ? color : OVULATION_COLOR, 2, [4, 3]);
                text(ctx, 'O', xi, tempTop - 1, compare ? color : OVULATION_COLOR, 'bold 10px sans-serif');
            }
            var prev = null;
            ctx.save();
            ctx.strokeStyle = color;
            ctx.lineWidth = 1.5;
            for (var d = 0; d < c.days; d++) {
                var n = c.byDay[d];
                if (!n || U.num(n.temp) <= 0) {
                    continue;
                }
                var xp = xOf(d), yp = yOf(toUnitTemp(U.num(n.temp), unit));
                if (U.num(n.temp_disregarded) > 0) {
                    continue;
                }
                if (prev) {
                    ctx.beginPath();
                    ctx.moveTo(prev[0], prev[1]);
                    ctx.lineTo(xp, yp);
                    ctx.stroke();
                }
                prev = [xp, yp];
            }
            ctx.restore();
            for (d = 0; d < c.days; d++) {
                n = c.byDay[d];
                if (n && U.num(n.temp) > 0) {
                    var disregarded = U.num(n.temp_disregarded) > 0;
                    dot(ctx, xOf(d), yOf(toUnitTemp(U.num(n.temp), unit)), 3.5, disregarded ? '#999999' : color, disregarded);
                }
            }
        });

        // method rows
        var rowsTop = tempBottom + 16;
        rows.forEach(function (r, ri) {
            var top = rowsTop + ri * rowH;
            line(ctx, 0, top, width - 12, top, GRID_COLOR, 1);
            text(ctx, r.label, 4, top + rowH / 2, TEXT_COLOR, '10px sans-serif', 'left');
            cycles.forEach(function (c, ci) {
                var cy = compare ? top + 7 + ci * 14 : top + rowH / 2;
                var ovDay = r.ovulation ? r.ovulation(c) : 0;
                if (ovDay > 0) {
                    ctx.beginPath();
                    ctx.arc(xOf(U.daysBetween(c.start, ovDay)), cy, compare ? 6.5 : 8, 0, Math.PI * 2);
                    ctx.strokeStyle = compare ? CYCLE_COLORS[ci] : OVULATION_COLOR;
                    ctx.lineWidth = 1.5;
                    ctx.stroke();
                }
                for (var d = 0; d < c.days; d++) {
                    var m = r.mark(c, d, c.byDay[d]);
                    if (m) {
                        text(ctx, m, xOf(d), cy, compare ? CYCLE_COLORS[ci] : (r.color || '#333333'),
                            r.small || m.length > 1 ? '8px sans-serif' : 'bold 11px sans-serif');
                    }
                }
            });
        });
        line(ctx, 0, rowsTop + rows.length * rowH, width - 12, rowsTop + rows.length * rowH, GRID_COLOR, 1);

        return {
            width: width,
            x: function (ymd) { return leftW + U.daysBetween(cycles[0].start, ymd) * dayW; }
        };
    }

    // ------------------------------------------------------------------ day charts (ActivityCharts)

    var KIND_COLORS = {
        weight: '#4a90e2', temp: '#d0021b', step: '#7ed321', sleep: '#9013fe', nutrition: '#f5a623',
        water: '#3fb8e8', exercise: '#e8563f', exercise_min: '#50a050'
    };

    // value of a note in the display unit, or null
    function dayValue(kind, n, s) {
        var v;
        switch (kind) {
            case 'weight':
                v = U.num(n.weight);
                return v > 0 ? (s && String(s.WeightUnitKey) !== '0' && s.WeightUnitKey !== undefined ? v * 0.45359237 : v) : null;
            case 'temp':
                v = U.num(n.temp);
                return v > 0 ? toUnitTemp(v, tempUnit(s)) : null;
            case 'step':
                v = U.num(n.total_steps);
                break;
            case 'sleep':
                v = U.num(n.total_sleep_secs) / 3600;
                break;
            case 'nutrition':
                v = U.num(n.total_nutrition_kcals);
                break;
            case 'water':
                v = U.num(n.total_water_fl_oz) * waterFactor(s);
                break;
            case 'exercise':
                v = U.num(n.total_exercise_kcals);
                break;
            case 'exercise_min':
                v = U.num(n.total_exercise_mins);
                break;
            default:
                return null;
        }
        return v > 0 ? v : null;
    }

    function waterFactor(s) {
        return s && String(s.WaterIntakeUnitKey) === '1' ? 30 : 1;
    }

    // an options value (stored unit) in the display unit
    function optionValue(kind, v, s) {
        v = U.num(v);
        if (v <= 0 && kind !== 'symptoms') {
            return v;
        }
        switch (kind) {
            case 'weight':
                return s && String(s.WeightUnitKey) !== '0' && s.WeightUnitKey !== undefined ? v * 0.45359237 : v;
            case 'temp':
                return toUnitTemp(v, tempUnit(s));
            case 'sleep':
                return v / 3600;
            case 'water':
                return v * waterFactor(s);
            default:
                return v;
        }
    }

    function symptomLevels(n) {
        var out = {};
        String(n.symptoms || '').split(',').forEach(function (pair) {
            var parts = pair.split(':');
            if (parts.length === 2 && parts[0] !== '') {
                out[parts[0]] = U.num(parts[1]);
            }
        });
        return out;
    }

    function drawDays(st) {
        var p = st.params, o = st.options, s = p.settings || {};
        var kind = o.kind;
        var allStarts = U.periodStarts(p.periods);
        var dates = st.dates.map(U.num).filter(function (d) { return d > 0; }).sort(function (a, b) { return a - b; });
        var notes = (p.notes || []).slice().sort(function (a, b) { return U.num(a.yyyymmdd) - U.num(b.yyyymmdd); });
        var today = todayYmd();
        var first, last;
        if (dates.length) {
            first = dates[0];
            var end = U.cycleEnd(dates[dates.length - 1], allStarts);
            last = end > 0 ? end : (o.max_date_today ? today : Math.max(today, notes.length ? U.num(notes[notes.length - 1].yyyymmdd) : today));
        } else {
            last = today;
            first = notes.length ? Math.min(U.num(notes[0].yyyymmdd), last) : U.addDays(today, -29);
        }
        if (last < first) {
            last = first;
        }
        var days = U.daysBetween(first, last) + 1;
        var dayW = 22, leftW = 50, topH = 22, bottomH = 34;
        var width = leftW + days * dayW + 10;
        var height = o.fixed_height ? (window.innerHeight || 300) : 320;
        if (height < 160) {
            height = 160;
        }
        var ctx = setupCanvas(width, height);
        var plotTop = topH, plotBottom = height - bottomH, plotH = plotBottom - plotTop;
        function xOf(ymd) { return leftW + U.daysBetween(first, ymd) * dayW + dayW / 2; }

        // values
        var series = [];   // {color, points: [{d, v}], bars}
        var yLabels = null;
        var minV, maxV, stepV;
        if (kind === 'symptoms') {
            yLabels = o.y_labels_map || {};
            var colors = o.symptoms_colors_map || {};
            Object.keys(st.visibleSymptoms).forEach(function (id) {
                var pts = [];
                notes.forEach(function (n) {
                    var d = U.num(n.yyyymmdd);
                    var lv = symptomLevels(n);
                    if (d >= first && d <= last && lv.hasOwnProperty(id)) {
                        pts.push({d: d, v: lv[id]});
                    }
                });
                series.push({color: colors[id] || '#888888', points: pts, bars: false});
            });
            minV = 0;
            maxV = 3;
            stepV = 1;
        } else {
            var pts = [];
            notes.forEach(function (n) {
                var d = U.num(n.yyyymmdd);
                var v = dayValue(kind, n, s);
                if (d >= first && d <= last && v !== null) {
                    pts.push({d: d, v: v});
                }
            });
            var bars = kind !== 'weight' && kind !== 'temp';
            series.push({color: KIND_COLORS[kind] || '#4a90e2', points: pts, bars: bars});
            var vals = pts.map(function (q) { return q.v; });
            var goal = optionValue(kind, o.goal, s);
            if (goal > 0) {
                vals.push(goal);
            }
            var oMin = optionValue(kind, o.min_value, s), oMax = optionValue(kind, o.max_value, s);
            if (U.num(o.max_value) > 0) {
                vals.push(oMax);
            }
            if (U.num(o.min_value) > 0) {
                vals.push(oMin);
            }
            minV = vals.length ? Math.min.apply(null, vals) : 0;
            maxV = vals.length ? Math.max.apply(null, vals) : 1;
            if (bars) {
                minV = 0;
            }
            stepV = U.num(o.yincrement) > 0 ? optionValue(kind, o.yincrement, s) : niceStep(maxV - minV || 1);
            if (kind === 'temp') {
                stepV = tempUnit(s) === 'F' ? 0.2 : 0.1;
            }
            if (!bars) {
                minV = Math.floor(minV / stepV) * stepV - stepV;
            }
            maxV = Math.ceil(maxV / stepV + 1e-9) * stepV + (bars ? 0 : stepV);
            if (maxV <= minV) {
                maxV = minV + stepV;
            }
            while ((maxV - minV) / stepV > 12) {
                stepV *= 2;
            }
            st.goal = goal;
        }
        function yOf(v) { return plotTop + (maxV - v) / (maxV - minV) * plotH; }

        // grid
        for (var v = minV; v <= maxV + 1e-9; v += stepV) {
            var y = yOf(v);
            line(ctx, leftW, y, width - 10, y, GRID_COLOR, 1);
            var label = yLabels ? (yLabels[String(Math.round(v))] || '') :
                (stepV < 1 ? v.toFixed(stepV < 0.1 ? 2 : 1) : String(Math.round(v)));
            text(ctx, label, leftW - 4, y, TEXT_COLOR, '10px sans-serif', 'right');
        }
        var lastLabel = -10;
        for (var d = first; d <= last; d = U.addDays(d, 1)) {
            var x = xOf(d) - dayW / 2;
            line(ctx, x, plotTop, x, plotBottom, '#f2f2f2', 1);
            var idx = U.daysBetween(first, d);
            if ((idx % 7 === 0 || d % 100 === 1) && idx - lastLabel >= 3) {
                text(ctx, shortDate(d), xOf(d), plotBottom + 12, TEXT_COLOR, '9px sans-serif');
                lastLabel = idx;
            }
        }
        line(ctx, leftW, plotBottom, width - 10, plotBottom, '#bbbbbb', 1);

        // period starts
        (p.periods || []).forEach(function (per) {
            var dd = U.num(per.yyyymmdd);
            if (U.num(per.period_type) === 0 && dd >= first && dd <= last) {
                var xp = xOf(dd) - dayW / 2;
                line(ctx, xp, plotTop - 6, xp, plotBottom, PERIOD_COLOR, 1.5);
                text(ctx, shortDate(dd), xp + 3, plotTop - 10, PERIOD_COLOR, '9px sans-serif', 'left');
            }
        });

        // goal
        if (st.goal > 0) {
            var yg = yOf(st.goal);
            line(ctx, leftW, yg, width - 10, yg, '#2e9e3e', 1.5, [6, 4]);
        }

        // data
        series.forEach(function (se) {
            if (se.bars) {
                ctx.fillStyle = se.color;
                se.points.forEach(function (q) {
                    var yb = yOf(q.v);
                    ctx.fillRect(xOf(q.d) - dayW * 0.3, yb, dayW * 0.6, plotBottom - yb);
                });
            } else {
                ctx.save();
                ctx.strokeStyle = se.color;
                ctx.lineWidth = 1.5;
                ctx.beginPath();
                se.points.forEach(function (q, qi) {
                    if (qi === 0) {
                        ctx.moveTo(xOf(q.d), yOf(q.v));
                    } else {
                        ctx.lineTo(xOf(q.d), yOf(q.v));
                    }
                });
                ctx.stroke();
                ctx.restore();
                se.points.forEach(function (q) {
                    dot(ctx, xOf(q.d), yOf(q.v), 3, se.color);
                });
            }
        });

        var hasBefore = dates.length > 0 && allStarts.some(function (a) { return a < dates[0]; });
        var hasAfter = dates.length > 0 && allStarts.some(function (a) { return a > dates[dates.length - 1]; });
        return {
            width: width,
            x: function (ymd) { return xOf(ymd) - dayW / 2; },
            leftEdge: hasBefore ? dates[0] : 0,
            rightEdge: hasAfter ? dates[dates.length - 1] : 0
        };
    }

    // ------------------------------------------------------------------ load, scroll, images

    function render(keepScroll) {
        var sc = scroller();
        var old = sc ? sc.scrollLeft : 0;
        state.layout = state.options.kind === 'ttc' ? drawTTC(state) : drawDays(state);
        if (!sc) {
            return;
        }
        sc.style.overflowY = state.options.fixed_height ? 'hidden' : 'auto';
        document.body.style.overflowY = state.options.fixed_height ? 'hidden' : 'auto';
        suppressEdges = true;
        if (keepScroll) {
            sc.scrollLeft = old;
        } else {
            var on = U.num(state.options.start_chart_on);
            var dates = state.dates;
            if (on <= 0) {
                sc.scrollLeft = state.options.kind === 'ttc' ? 0 : sc.scrollWidth;
            } else if (dates.length > 1 && on === U.num(dates[dates.length - 1])) {
                // came from the left end: keep the old first period at the right edge
                sc.scrollLeft = Math.max(0, state.layout.x(on) - sc.clientWidth);
            } else {
                sc.scrollLeft = Math.max(0, state.layout.x(on) - 50);
            }
        }
        setTimeout(function () { suppressEdges = false; }, 300);
    }

    function onScroll() {
        if (!state || suppressEdges || edgeFired || !state.layout || state.options.kind === 'ttc') {
            return;
        }
        var sc = scroller();
        if (sc.scrollLeft <= 0 && state.layout.leftEdge > 0) {
            edgeFired = true;
            android('left_end_of_chart_reached', [String(state.layout.leftEdge), String(state.layout.leftEdge)]);
        } else if (sc.scrollLeft + sc.clientWidth >= sc.scrollWidth - 1 && state.layout.rightEdge > 0) {
            edgeFired = true;
            android('right_end_of_chart_reached', [String(state.layout.rightEdge), String(state.layout.rightEdge)]);
        }
    }

    M.load_chart = function (dates, params, options) {
        try {
            options = U.parseArg(options) || {};
            var visible = {};
            (options.symptoms_to_show || []).forEach(function (id) { visible[String(id)] = true; });
            if (state && state.options && state.options.kind === options.kind && options.kind === 'symptoms') {
                visible = state.visibleSymptoms;
            }
            state = {
                dates: (U.parseArg(dates) || []).map(U.num),
                params: U.parseArg(params) || {},
                options: options,
                visibleSymptoms: visible
            };
            if (!state.options.kind) {
                state.options.kind = 'ttc';
            }
            edgeFired = false;
            render(false);
        } catch (e) {
            if (typeof console !== 'undefined') {
                console.log('load_chart: ' + e);
            }
        }
        android('chart_loaded', []);
    };

    M.get_chart_images_count = function (options) {
        var c = canvas();
        var count = state && c && c.width > 0 ? Math.ceil(c.width / SLICE_WIDTH) : 0;
        android('set_chart_images_count', [String(count)]);
        return count;
    };

    M.get_chart_image = function (index, options) {
        var c = canvas();
        index = U.num(index);
        var x = index * SLICE_WIDTH;
        var w = Math.max(1, Math.min(SLICE_WIDTH, c.width - x));
        var slice = document.createElement('canvas');
        slice.width = w;
        slice.height = c.height;
        var ctx = slice.getContext('2d');
        ctx.fillStyle = '#ffffff';
        ctx.fillRect(0, 0, w, c.height);
        ctx.drawImage(c, x, 0, w, c.height, 0, 0, w, c.height);
        var data = slice.toDataURL('image/png');
        android('set_chart_image', [data]);
        return data;
    };

    var chart = {
        show_symptom: function (id) {
            if (state) {
                state.visibleSymptoms[String(id)] = true;
                render(true);
            }
        },
        hide_symptom: function (id) {
            if (state) {
                delete state.visibleSymptoms[String(id)];
                render(true);
            }
        }
    };
    window.chart = chart;

    window.addEventListener('load', function () {
        var sc = scroller();
        if (sc) {
            sc.addEventListener('scroll', onScroll);
        }
    });
    window.addEventListener('resize', function () {
        if (state) {
            render(true);
        }
    });
})(TTCModule);
