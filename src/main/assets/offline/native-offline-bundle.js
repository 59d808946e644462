// Stand-in for the offline engine bundle that OfflineEngine runs in a WebView (the real engine is
// outside code no package provides). It replays the pending events (ratings, study plans, challenge
// answers) over the downloaded package's decks and cards, then answers one command from that state:
// statistics, overview, study, challenge, render, review, plan and challenge-answer. Scheduling by
// rating follows the same rule the server applies when the events are synced.
var LorretecOffline = (function () {
  var DAY = 86400000, RATINGS = ["again", "hard", "good", "easy"], OWN = ["unit", "reps", "lapses", "interval", "due", "suspended", "html"];

  function normalized(text) { return String(text).normalize("NFKC").trim().replace(/\u2019/g, "'").replace(/\s+/g, " ").toLowerCase(); }
  function pad(n) { return (n < 10 ? "0" : "") + n; }
  function date(ms) { var d = new Date(ms); return d.getFullYear() + "-" + pad(d.getMonth() + 1) + "-" + pad(d.getDate()); }
  function shift(ms, days) { var d = new Date(ms); d.setDate(d.getDate() + days); return d.getTime(); }
  function seeded(text) { var h = 2166136261; for (var i = 0; i < text.length; i++) h = Math.imul(h ^ text.charCodeAt(i), 16777619); return function () { h = Math.imul(h ^ (h >>> 15), 2246822507) >>> 0; return h / 4294967296; }; }
  function shuffled(list, seed) { var next = seeded(seed), copy = list.slice(); for (var i = copy.length - 1; i > 0; i--) { var j = Math.floor(next() * (i + 1)), t = copy[i]; copy[i] = copy[j]; copy[j] = t; } return copy; }
  function retention(rows) { return rows.length ? Math.floor(rows.filter(function (r) { return r.rating !== "again"; }).length * 100 / rows.length) : 0; }
  function unique(rows) { var seen = {}; rows.forEach(function (r) { seen[r.cardId] = true; }); return Object.keys(seen).length; }

  /** Again comes back in a minute; hard, good and easy grow the interval in days. */
  function rate(card, rating, now) {
    var i = card.interval;
    if (rating === "again") { if (card.reps > 0) card.lapses++; i = 0; }
    else if (rating === "hard") i = Math.max(1, Math.floor(i * 1.2));
    else if (rating === "good") i = i === 0 ? 1 : Math.max(i + 1, Math.floor(i * 2.5));
    else if (rating === "easy") i = i === 0 ? 4 : Math.max(i + 1, Math.floor(i * 3.5));
    else throw new Error("评分不正确");
    card.interval = i; card.due = i === 0 ? now + 60000 : now + i * DAY; card.reps++;
  }

  /** The package's decks with the pending events applied, plus the log of offline ratings. */
  function replay(pkg, events) {
    var decks = {}, order = [], log = [];
    pkg.state.decks.forEach(function (source) {
      var deck = { source: source, cards: [], byId: {}, selected: source.selectedUnitIds.slice(), ringSize: source.ringSize,
        groupMode: source.groupMode || "sequential", groupSize: source.groupSize || 30, lastStudiedAt: 0 };
      source.cards.forEach(function (c, index) {
        var card = { word: c, order: index, unit: c.unit, reps: c.reps, lapses: c.lapses, interval: c.interval, due: c.due,
          suspended: !!c.suspended, wrong: false, modes: {} };
        deck.cards.push(card); deck.byId[c.id] = card;
      });
      decks[source.id] = deck; order.push(deck);
    });
    var state = { pkg: pkg, decks: decks, order: order, log: log };
    events.forEach(function (event) { apply(state, event); });
    return state;
  }

  function deckOf(state, id) { var deck = state.decks[id]; if (!deck) throw new Error("离线资料不含这本词书，请联网下载"); return deck; }
  function cardOf(deck, id) { var card = deck.byId[id]; if (!card) throw new Error("离线资料不含这张卡片，请联网重新下载"); return card; }

  function apply(state, event) {
    var deck = deckOf(state, event.deckId);
    if ("rating" in event) {
      var card = cardOf(deck, event.cardId);
      state.log.push({ deckId: deck.source.id, cardId: card.word.id, rating: event.rating, at: event.at, fresh: card.reps === 0 });
      rate(card, event.rating, event.at);
      deck.lastStudiedAt = Math.max(deck.lastStudiedAt, event.at);
    } else if ("unitIds" in event) {
      var known = deck.source.units.map(function (u) { return u.id; });
      event.unitIds.forEach(function (id) { if (known.indexOf(id) < 0) throw new Error("单元不存在"); });
      if (!(event.ringSize > 0)) throw new Error("每组数量不正确");
      deck.selected = event.unitIds.slice(); deck.ringSize = event.ringSize;
      if ("groupMode" in event) deck.groupMode = event.groupMode;
      if ("groupSize" in event) deck.groupSize = event.groupSize;
    } else if ("answer" in event) {
      var answered = cardOf(deck, event.cardId);
      answered.wrong = !correct(answered, event.answer);
      if (!answered.wrong) answered.modes[event.mode] = true;
    } else throw new Error("无法识别的离线记录");
  }

  function correct(card, answer) { return normalized(answer) === normalized(card.word.front); }

  function scope(deck) {
    var names = deck.source.units.filter(function (u) { return deck.selected.indexOf(u.id) >= 0; }).map(function (u) { return u.name; });
    return deck.cards.filter(function (c) { return names.length === 0 || names.indexOf(c.unit) >= 0; });
  }

  function word(card, now) {
    var out = {}, hints = {};
    Object.keys(card.word).forEach(function (key) { if (OWN.indexOf(key) < 0) out[key] = card.word[key]; });
    RATINGS.forEach(function (rating) {
      var copy = { reps: card.reps, lapses: card.lapses, interval: card.interval, due: card.due };
      rate(copy, rating, now); hints[rating] = copy.interval === 0 ? "1分钟" : copy.interval + "天";
    });
    out.intervalHints = hints;
    return out;
  }

  /** Due cards first, then new cards up to what the group size leaves for today, as the server's study set. */
  function study(state, deck, now) {
    var inScope = scope(deck), open = inScope.filter(function (c) { return !c.suspended; });
    var newToday = state.log.filter(function (r) { return r.deckId === deck.source.id && r.fresh && date(r.at) === date(now); }).length;
    var due = open.filter(function (c) { return c.reps > 0 && c.due <= now; }).sort(function (a, b) { return a.order - b.order; });
    var fresh = open.filter(function (c) { return c.reps === 0; });
    if (deck.groupMode === "random") fresh = shuffled(fresh, deck.source.id + date(now));
    var queue = due.concat(fresh.slice(0, Math.max(0, deck.groupSize - newToday)));
    return {
      workspaceId: state.pkg.workspaceId, deckId: deck.source.id, revision: state.pkg.state.revision,
      items: queue.slice(0, deck.ringSize).map(function (c) { return word(c, now); }), total: queue.length,
      counts: { fresh: open.filter(function (c) { return c.reps === 0; }).length,
        learning: open.filter(function (c) { return c.reps > 0 && c.interval === 0; }).length,
        review: open.filter(function (c) { return c.interval > 0 && c.due <= now; }).length },
      progress: { learned: inScope.filter(function (c) { return c.reps > 0; }).length, total: inScope.length },
      unsupportedCount: queue.filter(function (c) { return c.word.supportsNativeReview === false; }).length,
      units: deck.source.units.map(function (u) {
        var cards = deck.cards.filter(function (c) { return c.unit === u.name; });
        return { id: u.id, name: u.name, total: cards.length, learned: cards.filter(function (c) { return c.reps > 0; }).length };
      }),
      selectedUnitIds: deck.selected, ringSize: deck.ringSize, groupMode: deck.groupMode, groupSize: deck.groupSize
    };
  }

  function overview(state, now) {
    var listed = {};
    ((state.pkg.overview && state.pkg.overview.decks) || []).forEach(function (d) { listed[d.id] = d; });
    return {
      workspaceId: state.pkg.workspaceId, revision: state.pkg.state.revision, goal: state.pkg.state.goal,
      todayLearned: unique(state.log.filter(function (r) { return date(r.at) === date(now); })),
      profile: state.pkg.overview && state.pkg.overview.profile,
      decks: state.order.map(function (deck) {
        var was = listed[deck.source.id] || {}, inScope = scope(deck);
        return { id: deck.source.id, title: deck.source.title, cardCount: deck.cards.length, trackId: deck.source.trackId,
          description: was.description || "", sourceLanguage: was.sourceLanguage || "", language: was.language || "", level: was.level || "",
          learnedCount: deck.cards.filter(function (c) { return c.reps > 0; }).length,
          scopeLearned: inScope.filter(function (c) { return c.reps > 0; }).length, scopeTotal: inScope.length,
          unitNames: deck.source.units.map(function (u) { return u.name; }), lastStudiedAt: Math.max(was.lastStudiedAt || 0, deck.lastStudiedAt) };
      })
    };
  }

  /** Counts come from the package's cards and the ratings made offline (the server's review log stays online). */
  function statistics(state, now) {
    var cards = [], scoped = [], log = state.log;
    state.order.forEach(function (deck) { cards = cards.concat(deck.cards); scoped = scoped.concat(scope(deck)); });
    function dayRow(ms) {
      var rows = log.filter(function (r) { return date(r.at) === date(ms); });
      return { date: date(ms), unique: unique(rows), attempts: rows.length, retention: retention(rows) };
    }
    var days = {}; log.forEach(function (r) { days[date(r.at)] = true; });
    var streak = 0, cursor = days[date(now)] ? now : shift(now, -1);
    while (days[date(cursor)]) { streak++; cursor = shift(cursor, -1); }
    var heatmap = [], weekly = [];
    for (var back = 83; back >= 0; back--) heatmap.push(dayRow(shift(now, -back)));
    var monday = shift(now, -((new Date(now).getDay() + 6) % 7));
    for (var w = 7; w >= 0; w--) {
      var first = date(shift(monday, -7 * w)), last = date(shift(monday, 6 - 7 * w));
      var rows = log.filter(function (r) { return date(r.at) >= first && date(r.at) <= last; });
      weekly.push({ startDate: first, endDate: last, unique: unique(rows), attempts: rows.length,
        activeDays: rows.map(function (r) { return date(r.at); }).filter(function (d, i, all) { return all.indexOf(d) === i; }).length, retention: retention(rows) });
    }
    var learned = cards.filter(function (c) { return c.reps > 0; }).length, mature = cards.filter(function (c) { return c.interval >= 21; }).length;
    var today = dayRow(now);
    return {
      workspaceId: state.pkg.workspaceId, total: cards.length, learned: learned, today: today.unique, attempts: log.length, streak: streak,
      scope: { learned: scoped.filter(function (c) { return c.reps > 0; }).length, total: scoped.length,
        due: scoped.filter(function (c) { return c.reps > 0 && c.due <= now && !c.suspended; }).length },
      week: heatmap.slice(-7), heatmap: heatmap, weekly: weekly,
      journey: [["初识", 1], ["入门", 50], ["进阶", 300], ["熟练", 1000], ["精通", 3000]].map(function (j) { return { name: j[0], required: j[1], reached: learned >= j[1] }; }),
      history: log.slice().sort(function (a, b) { return b.at - a.at; }).slice(0, 50).map(function (r) {
        return { front: state.decks[r.deckId].byId[r.cardId].word.front, deck: state.decks[r.deckId].source.title, at: r.at, rating: r.rating };
      }),
      mastery: { learning: cards.filter(function (c) { return c.reps > 0 && c.interval < 7; }).length,
        reviewing: cards.filter(function (c) { return c.interval >= 7 && c.interval <= 20; }).length, mature: mature },
      deckProgress: state.order.map(function (deck) {
        return { id: deck.source.id, name: deck.source.title, category: deck.source.trackId ? "library" : "custom",
          learned: deck.cards.filter(function (c) { return c.reps > 0; }).length, total: deck.cards.length };
      }),
      retention: retention(log), mature: mature
    };
  }

  /** "choice" offers four fronts, "incorrect" repeats wrong answers, other modes blank the word out of its example or ask for its spelling. */
  function challenge(state, deck, mode, now) {
    var cards = deck.cards.filter(function (c) { return !c.suspended; });
    var pool = mode === "incorrect" ? cards.filter(function (c) { return c.wrong; }) : cards.filter(function (c) { return !c.modes[mode]; });
    var fronts = cards.map(function (c) { return c.word.front; }).filter(function (f, i, all) { return all.indexOf(f) === i; });
    return {
      workspaceId: state.pkg.workspaceId, deckId: deck.source.id, mode: mode,
      total: mode === "incorrect" ? pool.length : cards.length,
      done: mode === "incorrect" ? 0 : cards.filter(function (c) { return c.modes[mode]; }).length,
      items: pool.slice(0, 20).map(function (c) {
        var w = c.word, front = w.front, example = w.example || "", seed = w.id + date(now);
        var item = { cardId: w.id, answer: front, token: "offline", lang: w.lang || "en-US" };
        if (mode === "choice") {
          var others = shuffled(fronts.filter(function (f) { return f !== front; }), seed).slice(0, 3);
          item.prompt = w.back; item.hint = ""; item.kind = "choice"; item.options = shuffled(others.concat([front]), seed + "options");
        } else if (front && example.toLowerCase().indexOf(front.toLowerCase()) >= 0) {
          var at = example.toLowerCase().indexOf(front.toLowerCase());
          item.prompt = example.slice(0, at) + "____" + example.slice(at + front.length); item.hint = w.back; item.kind = "cloze";
        } else { item.prompt = w.back; item.hint = front.slice(0, 1) + "…"; item.kind = "spell"; }
        return item;
      })
    };
  }

  /** The card face kept in the package; a typed answer is compared with the field the face expects, else the word. */
  function render(deck, cmd) {
    var card = cardOf(deck, cmd.cardId), html = cmd.answer ? card.word.html.answer : card.word.html.question, hashes = [], face = {}, match;
    var pattern = /\/media\/([a-f0-9]{64})/g;
    while ((match = pattern.exec(html))) if (hashes.indexOf(match[1]) < 0) hashes.push(match[1]);
    var typed = /<div id=typeans>(?:\u2713|\u2717) ?([^<]*)<\/div>/.exec(html);
    if (cmd.answer && card.word.hasTyping) {
      var expected = typed ? typed[1] : card.word.front, right = normalized(cmd.typed) === normalized(expected);
      face.comparison = { correct: right, provided: cmd.typed, expected: expected };
      if (typed) html = html.replace(typed[0], "<div id=typeans>" + (right ? "\u2713" : "\u2717") + " " + expected + "</div>");
    }
    face.html = html; face.hashes = hashes;
    return face;
  }

  function offlineCommand(pkg, events, cmd) {
    var state = replay(pkg, events), now = cmd.at, event = cmd.event;
    switch (cmd.action) {
      case "statistics": return statistics(state, now);
      case "overview": return overview(state, now);
      case "study": return study(state, deckOf(state, cmd.deckId), now);
      case "challenge": return challenge(state, deckOf(state, cmd.deckId), cmd.mode, now);
      case "render": return render(deckOf(state, cmd.deckId), cmd);
      case "review": if (RATINGS.indexOf(event.rating) < 0) throw new Error("评分不正确");
        apply(state, event); return { event: event, study: study(state, state.decks[event.deckId], now) };
      case "plan": apply(state, event); return { event: event, study: study(state, state.decks[event.deckId], now) };
      case "challenge-answer": apply(state, event); return { event: event, correct: correct(cardOf(state.decks[event.deckId], event.cardId), event.answer) };
      default: throw new Error("离线引擎不支持此操作：" + cmd.action);
    }
  }

  return { offlineCommand: offlineCommand };
})();
