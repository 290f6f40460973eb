/*
 * Lists the playable mini-games in a fixed declaration order, each with a string id, title, emoji,
 * description and duration label; the companion turns a stored id back into its entry.
 */
package com.example.llama

/**
 * Die spielbaren Mini-Spiele.
 */
enum class Spiel(
    val id: String,
    val titel: String,
    val symbol: String,
    val beschreibung: String,
    val dauer: String
) {
    /**
     * values() returns the entries in this order, which is also the order nach searches.
     */
    OMNI("omni", "Omni-Hof (3D, Beta)", "🐑",
        "Omni, die eierlegende Wollmilchsau, fliegt über einen schwebenden Teller im " +
        "Universum. Lauf mit dem Joystick, heb ab, zoom bis zu den Nachbarinseln und " +
        "tipp den Leuchtturm an, um ein Spiel zu wählen.",
        "frei erkunden"),
    LUI("lui", "Lui apportiert", "🐕",
        "Schnippe den Leuchtball durchs Universum: Triff Lui, dann beamt er sich mit dem Ball " +
        "zurück, oder lass ihn den Ball holen. Schwarze Löcher bringen Extrapunkte.",
        "1 Minute je Runde"),
    PASSAGE("passage", "Sternenstaub-Passage", "🚀",
        "Fliege durch den Weltraum und steuere durch die richtige Sternenstaub-Galaxie.",
        "3 bis 10 Minuten"),
    WALLE("walle", "WALLE! WALLE! (3D, Beta)", "🧹",
        "Nach Goethes Zauberlehrling: Das Labor läuft über! Schließ die Ventile, schieß " +
        "Pfützen mit Plasma weg und fang die Hälften von Robi – oder erkunde das Labor " +
        "und geh durch die Tür auf die Insel.",
        "4 Minuten"),
    INSELKARTE("inselkarte", "3D Inselkarte (Beta)", "🗺️",
        "Alle deine Inseln als schwebende 3D-Welt auf einer aufsteigenden Spirale — " +
        "wie am Mac, mit Wurzeln, Propellern, Wolken und Sternenstaub. Ziehen dreht, " +
        "zwei Finger zoomen, Tippen wählt eine Insel, „Öffnen“ bringt dich in ihren Chat.",
        "frei erkunden");

    companion object {
        /**
         * Linear search over values() that compares ids exactly and case-sensitively: nach("lui")
         * gives LUI, while nach("Lui"), an unknown id or null gives null. With duplicate ids the
         * earlier entry would win.
         */
        fun nach(id: String?): Spiel? = values().firstOrNull { it.id == id }
    }
}
