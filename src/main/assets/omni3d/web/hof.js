// Stand-in for the 3D renderer of the Omni-Hof pages (not rebuilt): lists figures, games and
// islands as buttons and calls the app through the SchumiAndroid bridge (wechsle, holeInseln, oeffne).
var app = window.SchumiAndroid;
var NAMEN = { schumi: "Schumi", nova: "Nova", lui: "Lui", kiko: "Kiko", pico: "Pico", omni: "Omni",
  lehrling: "Zauberlehrling", robi: "Robi" };
var SPIELE = [["lui", "🐕 Lui apportiert"], ["passage", "🚀 Sternenstaub-Passage"],
  ["walle", "🧹 WALLE! WALLE!"], ["inselkarte", "🗺️ 3D Inselkarte"]];

window.omniRuhig = function (an) { document.body.classList.toggle("ruhig", !!an); };

function knopf(ort, text, tat) {
  var b = document.createElement("button");
  b.textContent = text;
  b.onclick = tat;
  document.getElementById(ort).appendChild(b);
}

function hof(was) {
  window.omniRuhig(/[?&]ruhig=1/.test(location.search));
  (was.figuren || []).forEach(function (f) {
    knopf("figuren", NAMEN[f], function () { app && app.wechsle(f); });
  });
  if (was.spiele) SPIELE.forEach(function (s) {
    knopf("spiele", s[1], function () { app && app.oeffne(s[0]); });
  });
  if (was.inseln) {
    var inseln = [];
    try { inseln = JSON.parse(app ? app.holeInseln() : "[]"); } catch (e) {}
    inseln.forEach(function (i) {
      knopf("inseln", i.icon + " " + i.name, function () { app && app.oeffne(i.id); });
    });
  }
}
