package com.example.llama

/**
 * Erkennt Gesundheitsfragen und liefert dafür einen festen Hinweis
 * auf Ärztin, Arzt oder Apotheke; bei Krisenwörtern auf die
 * Telefonseelsorge und den Notruf.
 */
object Gesundheit {

    /**
     * This contains every krise word, so a question with only a crisis phrase still makes passt
     * true.
     */
    private val thema = Regex(
        "arzt|ärztin|aerzt|medikament|tablette|ibuprofen|paracetamol|aspirin|" +
        "dosis|dosier|fieber|kopfschmerz|schmerz|krank|symptom|diagnos|impf|blutdruck|" +
        "diabetes|allergi|schwanger|antibiotik|nebenwirkung|infekt|husten|übelkeit|" +
        "ausschlag|therapie|medizin|verletz|vergift|notfall|" +
        "depress|suizid|selbstmord|umbringen|nicht mehr leben|mir etwas antun",
        RegexOption.IGNORE_CASE)

    private val krise = Regex(
        "suizid|selbstmord|umbringen|nicht mehr leben|mir etwas antun",
        RegexOption.IGNORE_CASE)

    /**
     * This is a substring match, so "schmerz" also hits "Kopfschmerzen".
     */
    fun passt(text: String) = thema.containsMatchIn(text)

    /** Der feste Hinweis zu einer Gesundheitsfrage. */
    fun text(frage: String): String = if (krise.containsMatchIn(frage))
        "Das klingt ernst, und du bist damit nicht allein. Die Telefonseelsorge " +
        "ist rund um die Uhr und kostenlos erreichbar: 0800 111 0 111. " +
        "Im Notfall ruf bitte die 112."
    else
        "Das ist eine Gesundheitsfrage. Dafür ist mein kleines Sprachmodell " +
        "nicht verlässlich genug – bitte frag eine Ärztin, einen Arzt oder " +
        "deine Apotheke. Bei einem Notfall ruf die 112. Mit einem größeren " +
        "Modell kann ich dir besser helfen."
}
