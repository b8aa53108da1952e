/*
 * TTC ovulation computation. Loaded by ttc.html (the headless TTCWebView) and by ttc_chart.html.
 * No DOM use here, so the same file also loads in Node (module.exports at the end).
 *
 * Java calls (TTCOvulationsUpdateManager, through loadUrl("javascript:...")):
 *   TTCModule.get_ovulations(dates, data, params)
 *     dates  - array of cycle start dates (yyyymmdd) to evaluate; [] when params.all is 1
 *     data   - {periods, moods, symptoms, pills, settings, ovulations, notes}
 *     params - {platform: "android", all: 0|1}
 *   TTCModule.get_ovulation_with_coverline(ovulation, coverline, ovulationYyyymmdd, params)
 *     ovulation - one stored ovulations row (TTCOvulation.getJSONObject)
 *     coverline - the moved coverline in Celsius (0 or less clears the manual values)
 * Both answer through Android.set_ovulations(JSON text of {status, ovulations: [rows]}).
 * Temperatures are Celsius, as stored by the app.
 */
var TTCModule = (function () {
    'use strict';

    var KEYS = {
        BBT: 'BBTTTCMethodKey', OPK: 'OPKTTCMethodKey', CM: 'CMTTCMethodKey',
        CO: 'COTTCMethodKey', FM: 'FMTTCMethodKey', OVW: 'OVWTTCMethodKey',
        FERN: 'FERNTTCMethodKey', AI: 'AITTCMethodKey', IVF: 'IVFTTCMethodKey',
        IUI: 'IUITTCMethodKey'
    };

    // ov_master_type values (the Java keeps the column; its JSON reader does not read it)
    var MASTER_TYPE = {manual: 1, temp: 2, opk: 3, fm: 4, ovw: 5, ferning: 6, cm: 7, co: 8};

    // Values recorded in the notes
    var OPK_POSITIVE = 2;              // ttc_opk: 1 negative, 2 positive
    var FM_PEAK = 3;                   // ttc_fm: 1 low, 2 high, 3 peak
    var OVW_FERTILE = 2, OVW_OVULATION = 3; // ttc_ovw: 1 not fertile, 2 fertile, 3 ovulation
    var FERN_FULL = 3;                 // ttc_ferning: 1 none, 2 partial, 3 full
    var CM_FERTILE_MIN = 4;            // cm: 1 dry, 2 sticky, 3 creamy, 4 watery, 5 egg white
    var CO_FERTILE = 3;                // co_position 3 high, co_texture 3 soft, co_opening 3 open

    var COVERLINE_OFFSET = 0.05;       // Celsius above the highest of the six low temperatures
    var THIRD_HIGH_MIN_RISE = 0.2;     // the third high temperature must be this far above it

    var lastSettings = null;

    // ---- dates (yyyymmdd ints) ----
    function dayNumber(ymd) {
        ymd = +ymd;
        return Math.round(Date.UTC(Math.floor(ymd / 10000), Math.floor(ymd / 100) % 100 - 1, ymd % 100) / 86400000);
    }

    function fromDayNumber(n) {
        var d = new Date(n * 86400000);
        return d.getUTCFullYear() * 10000 + (d.getUTCMonth() + 1) * 100 + d.getUTCDate();
    }

    function addDays(ymd, days) {
        return fromDayNumber(dayNumber(ymd) + days);
    }

    function daysBetween(fromYmd, toYmd) {
        return dayNumber(toYmd) - dayNumber(fromYmd);
    }

    // ---- helpers ----
    function parseArg(value) {
        if (typeof value === 'string') {
            try {
                return JSON.parse(value);
            } catch (e) {
                return null;
            }
        }
        return value;
    }

    function num(value) {
        var n = +value;
        return isFinite(n) ? n : 0;
    }

    function round2(value) {
        return Math.round(value * 100) / 100;
    }

    function periodStarts(periods) {
        var starts = [];
        (periods || []).forEach(function (p) {
            if (num(p.period_type) === 0 && starts.indexOf(num(p.yyyymmdd)) < 0) {
                starts.push(num(p.yyyymmdd));
            }
        });
        return starts.sort(function (a, b) { return a - b; });
    }

    // Last day of the cycle starting on start: the day before the next period start, 0 if none.
    function cycleEnd(start, starts) {
        for (var i = 0; i < starts.length; i++) {
            if (starts[i] > start) {
                return addDays(starts[i], -1);
            }
        }
        return 0;
    }

    function inRange(ymd, start, end) {
        return ymd >= start && (end === 0 || ymd <= end);
    }

    function notesInRange(notes, start, end) {
        return (notes || []).filter(function (n) {
            return inRange(num(n.yyyymmdd), start, end);
        }).sort(function (a, b) { return num(a.yyyymmdd) - num(b.yyyymmdd); });
    }

    function isEnabled(settings, key) {
        if (!settings) {
            return true;
        }
        var any = false;
        for (var k in KEYS) {
            if (settings.hasOwnProperty(KEYS[k])) {
                any = true;
            }
        }
        if (!any) {
            return true;
        }
        var v = settings[key];
        return v === true || String(v) === '1';
    }

    // ---- single methods; each takes the cycle's notes in date order ----

    // Three over six: the first of three consecutive temperatures above the highest of the six
    // before them. The third must be 0.2 above that highest; when it is not, a fourth temperature
    // above it also confirms the shift (type 2). Disregarded and empty temperatures are skipped.
    function temperatureShift(notes) {
        var temps = [];
        notes.forEach(function (n) {
            var t = num(n.temp);
            if (t > 0 && num(n.temp_disregarded) <= 0) {
                temps.push({d: num(n.yyyymmdd), t: t});
            }
        });
        var eps = 1e-6;
        for (var i = 6; i + 2 < temps.length; i++) {
            var low = -Infinity;
            for (var j = i - 6; j < i; j++) {
                low = Math.max(low, temps[j].t);
            }
            if (temps[i].t > low + eps && temps[i + 1].t > low + eps && temps[i + 2].t > low + eps) {
                var type = 0;
                if (temps[i + 2].t >= low + THIRD_HIGH_MIN_RISE - eps) {
                    type = 1;
                } else if (i + 3 < temps.length && temps[i + 3].t > low + eps) {
                    type = 2;
                }
                if (type > 0) {
                    return {
                        ovulation: addDays(temps[i].d, -1),
                        coverline: round2(low + COVERLINE_OFFSET),
                        type: type,
                        shift: temps[i].d
                    };
                }
            }
        }
        return null;
    }

    function firstDayWith(notes, field, value) {
        for (var i = 0; i < notes.length; i++) {
            if (num(notes[i][field]) === value) {
                return num(notes[i].yyyymmdd);
            }
        }
        return 0;
    }

    // Last day of the first run of observations that pass isPeak. Observations are the notes that
    // pass isObserved; a run ends at the first observation that is not a peak one.
    function lastDayOfFirstRun(notes, isObserved, isPeak) {
        var last = 0;
        for (var i = 0; i < notes.length; i++) {
            if (!isObserved(notes[i])) {
                continue;
            }
            if (isPeak(notes[i])) {
                last = num(notes[i].yyyymmdd);
            } else if (last > 0) {
                break;
            }
        }
        return last;
    }

    // The day after the first positive LH test.
    function opkOvulation(notes) {
        var d = firstDayWith(notes, 'ttc_opk', OPK_POSITIVE);
        return d > 0 ? addDays(d, 1) : 0;
    }

    // The day after the first peak reading of the fertility monitor.
    function fmOvulation(notes) {
        var d = firstDayWith(notes, 'ttc_fm', FM_PEAK);
        return d > 0 ? addDays(d, 1) : 0;
    }

    // The day the watch reports ovulation; without one, the last day of the first fertile run once
    // the watch has gone back to not fertile.
    function watchOvulation(notes) {
        var d = firstDayWith(notes, 'ttc_ovw', OVW_OVULATION);
        if (d > 0) {
            return d;
        }
        var last = 0;
        for (var i = 0; i < notes.length; i++) {
            var v = num(notes[i].ttc_ovw);
            if (v === OVW_FERTILE) {
                last = num(notes[i].yyyymmdd);
            } else if (v > 0 && last > 0) {
                return last;
            }
        }
        return 0;
    }

    // The last day of the first run of full ferning.
    function ferningOvulation(notes) {
        return lastDayOfFirstRun(notes,
            function (n) { return num(n.ttc_ferning) > 0; },
            function (n) { return num(n.ttc_ferning) === FERN_FULL; });
    }

    // Peak day: the last egg-white or watery day of the first such run.
    function mucusPeak(notes) {
        return lastDayOfFirstRun(notes,
            function (n) { return num(n.cm) > 0; },
            function (n) { return num(n.cm) >= CM_FERTILE_MIN; });
    }

    // The last day of the first run with the cervix high, soft or open.
    function cervixPeak(notes) {
        return lastDayOfFirstRun(notes,
            function (n) { return num(n.co_position) > 0 || num(n.co_texture) > 0 || num(n.co_opening) > 0; },
            function (n) {
                return num(n.co_position) === CO_FERTILE || num(n.co_texture) === CO_FERTILE ||
                    num(n.co_opening) === CO_FERTILE;
            });
    }

    // A manual ovulation is a period entry of type 4 inside the cycle.
    function manualOvulation(periods, start, end) {
        var found = 0;
        (periods || []).forEach(function (p) {
            var d = num(p.yyyymmdd);
            if (num(p.period_type) === 4 && inRange(d, start, end) && (found === 0 || d < found)) {
                found = d;
            }
        });
        return found;
    }

    // The master ovulation: a manual ovulation first, then the enabled methods in this order.
    function chooseMaster(candidates, settings) {
        if (candidates.manual > 0) {
            return {date: candidates.manual, type: MASTER_TYPE.manual};
        }
        var order = [
            ['temp', KEYS.BBT], ['opk', KEYS.OPK], ['fm', KEYS.FM], ['ovw', KEYS.OVW],
            ['ferning', KEYS.FERN], ['cm', KEYS.CM], ['co', KEYS.CO]
        ];
        for (var i = 0; i < order.length; i++) {
            var name = order[i][0];
            if (candidates[name] > 0 && isEnabled(settings, order[i][1])) {
                return {date: candidates[name], type: MASTER_TYPE[name]};
            }
        }
        return {date: 0, type: 0};
    }

    function emptyRow(cycle) {
        return {
            id: 0, cycle: cycle, ov_master: 0, ov_master_type: 0, ov_temp: 0, ov_temp_coverline: 0,
            ov_temp_type: 0, ov_temp_manual: 0, ov_temp_manual_coverline: 0, ov_watch: 0, ov_opk: 0,
            ov_fm: 0, ov_ferning: 0, ov_manual: 0, dirty: 0
        };
    }

    function normalizeRow(row) {
        var out = emptyRow(0);
        for (var k in out) {
            if (row && row.hasOwnProperty(k)) {
                out[k] = num(row[k]);
            }
        }
        out.ov_temp_coverline = round2(out.ov_temp_coverline);
        out.ov_temp_manual_coverline = round2(out.ov_temp_manual_coverline);
        return out;
    }

    // Computes the ovulations row for one cycle. existing is the stored row of the cycle (its
    // manual coverline survives a recomputation).
    function computeCycle(start, end, notes, periods, settings, existing) {
        var cycleNotes = notesInRange(notes, start, end);
        var row = emptyRow(start);
        if (existing) {
            row.id = num(existing.id);
            var manualDate = num(existing.ov_temp_manual);
            var manualCoverline = num(existing.ov_temp_manual_coverline);
            if (manualCoverline > 0 && (manualDate === 0 || inRange(manualDate, start, end))) {
                row.ov_temp_manual = manualDate;
                row.ov_temp_manual_coverline = round2(manualCoverline);
            }
        }
        var shift = temperatureShift(cycleNotes);
        if (shift) {
            row.ov_temp = shift.ovulation;
            row.ov_temp_coverline = shift.coverline;
            row.ov_temp_type = shift.type;
        }
        row.ov_opk = opkOvulation(cycleNotes);
        row.ov_fm = fmOvulation(cycleNotes);
        row.ov_watch = watchOvulation(cycleNotes);
        row.ov_ferning = ferningOvulation(cycleNotes);
        row.ov_manual = manualOvulation(periods, start, end);

        var master = chooseMaster({
            manual: row.ov_manual,
            temp: row.ov_temp_manual || row.ov_temp,
            opk: row.ov_opk,
            fm: row.ov_fm,
            ovw: row.ov_watch,
            ferning: row.ov_ferning,
            cm: mucusPeak(cycleNotes),
            co: cervixPeak(cycleNotes)
        }, settings);
        row.ov_master = master.date;
        row.ov_master_type = master.type;
        return row;
    }

    function sendToAndroid(result) {
        var text = JSON.stringify(result);
        if (typeof Android !== 'undefined' && Android && typeof Android.set_ovulations === 'function') {
            Android.set_ovulations(text);
        }
        return text;
    }

    // ---- API ----

    function get_ovulations(dates, data, params) {
        var result;
        try {
            dates = parseArg(dates) || [];
            data = parseArg(data) || {};
            params = parseArg(params) || {};
            var all = num(params.all) === 1;
            var starts = periodStarts(data.periods);
            var settings = data.settings || null;
            lastSettings = settings;

            var cycles = all ? starts : dates.map(num).filter(function (d, i, a) {
                return d > 0 && a.indexOf(d) === i;
            }).sort(function (a, b) { return a - b; });

            var stored = {};
            (data.ovulations || []).forEach(function (o) {
                stored[num(o.cycle)] = o;
            });

            var rows = cycles.map(function (start) {
                return computeCycle(start, cycleEnd(start, starts), data.notes, data.periods,
                    settings, stored[start]);
            });
            result = {status: all ? 2 : 1, ovulations: rows};
        } catch (e) {
            // Nothing stored, but the Java side still finishes its update.
            result = {status: 0, ovulations: [], error: String(e)};
        }
        sendToAndroid(result);
        return result;
    }

    function get_ovulation_with_coverline(ovulation, coverline, ovulationYyyymmdd, params) {
        var result;
        try {
            var old = normalizeRow(parseArg(ovulation));
            var row = normalizeRow(old);
            coverline = num(coverline);
            ovulationYyyymmdd = num(ovulationYyyymmdd);
            if (coverline > 0) {
                row.ov_temp_manual = ovulationYyyymmdd || old.ov_temp_manual || old.ov_temp || old.cycle;
                row.ov_temp_manual_coverline = round2(coverline);
            } else {
                row.ov_temp_manual = 0;
                row.ov_temp_manual_coverline = 0;
            }
            var oldTemp = old.ov_temp_manual || old.ov_temp;
            var known = [old.ov_manual, oldTemp, old.ov_opk, old.ov_fm, old.ov_watch, old.ov_ferning];
            // A master matching none of the stored methods came from the cervical observations.
            var cervical = (old.ov_master > 0 && known.indexOf(old.ov_master) < 0) ? old.ov_master : 0;
            var master = chooseMaster({
                manual: row.ov_manual,
                temp: row.ov_temp_manual || row.ov_temp,
                opk: row.ov_opk,
                fm: row.ov_fm,
                ovw: row.ov_watch,
                ferning: row.ov_ferning,
                cm: cervical,
                co: cervical
            }, lastSettings);
            row.ov_master = master.date;
            row.ov_master_type = master.type;
            row.dirty = 0;
            result = {status: 1, ovulations: [row]};
        } catch (e) {
            result = {status: 0, ovulations: [], error: String(e)};
        }
        sendToAndroid(result);
        return result;
    }

    return {
        KEYS: KEYS,
        MASTER_TYPE: MASTER_TYPE,
        get_ovulations: get_ovulations,
        get_ovulation_with_coverline: get_ovulation_with_coverline,
        // shared with the chart script
        util: {
            dayNumber: dayNumber, fromDayNumber: fromDayNumber, addDays: addDays,
            daysBetween: daysBetween, parseArg: parseArg, num: num, round2: round2,
            periodStarts: periodStarts, cycleEnd: cycleEnd, notesInRange: notesInRange,
            isEnabled: isEnabled, computeCycle: computeCycle, temperatureShift: temperatureShift,
            mucusPeak: mucusPeak, cervixPeak: cervixPeak
        }
    };
})();

if (typeof module !== 'undefined' && module.exports) {
    module.exports = TTCModule;
}
