/*
 * Maps short codes to formations: the letters A to Q without I, and the numbered codes 1 to 22 for
 * the entries with two names. fromString looks a code up in a map built once from all values and
 * returns null for an unknown code, while getEnumName gives the display name.
 */
package com.renvavik.android.models

enum class Formation(val value: String) {
    a("A"), b("B"), c("C"), d("D"), e("E"), f("F"), g("G"),
    h("H"), j("J"), k("K"), l("L"), m("M"), n("N"), o("O"),
    p("P"), q("Q"), b1("1"), b2("2"), b3("3"), b4("4"),
    b5("5"),b6("6"),b7("7"),b8("8"),b9("9"),b10("10"),b11("11")
    , b12("12"),b13("13"),b14("14"),b15("15"),b16("16"),b17("17"),b18("18"),b19("19")
    , b20("20"),b21("21"),b22("22");


    companion object {

        /**
         * associateBy keeps the last entry for each key; every value here is distinct, so each
         * code maps to exactly one constant.
         */
        private val map = Formation.values().associateBy(Formation::value)
        fun fromString(type: String) = map[type]

        fun getEnumName(value:Formation) : String {
            // The when has no else, so adding a constant fails to compile until it gets a name
            // here.
            return when(value) {
                a -> "Unipod"
                b -> "Stairstep Diamond"
                c -> "Murphy Flake"
                d -> "Yuan"
                e -> "Meeker"
                f -> "Open Accordian"
                g -> "Cataccord"
                h -> "Bow"
                j -> "Doughnut"
                k -> "Hook"
                l -> "Adder"
                m -> "Star"
                n -> "Crank"
                o -> "Satellite"
                p -> "Sidebody"
                q -> "Phalanx"
                b1 -> "Molar, Molar"
                // A newline splits a long pair of names over two lines.
                b2 -> "Sidebody Doughnut,\nSideflake Doughnut"
                b3 -> "Sideflake Opal, Turf"
                b4 -> "Monopod, Monopod"
                b5 -> "Opal, Opal"
                b6 -> "Stardian, Stardian"
                b7 -> "Sidebuddies,\nSidebuddies"
                b8 -> "Canadian Tee,\nCanadian Tee"
                b9 -> "Cat+Accordian,\nCat+Accordian"
                b10 -> "Diamond, Bunyip"
                b11 -> "Photon, Photon"
                b12 -> "Bundy, Bundy"
                b13 -> "Mixed Accordion,\nMixed Accordion"
                b14 -> "Bipole, Bipole"
                b15 -> "Caterpillar,\nCaterpillar"
                b16 -> "Compressed, Box"
                b17 -> "Danish Tee, Murphy"
                b18 -> "Zircon, Zircon"
                b19 -> "Ritz, Icepick"
                b20 -> "Piver, Viper"
                b21 -> "Zig Zag, Marquis"
                b22 -> "Tee, Chinese Tee"
            }
        }
    }
}
