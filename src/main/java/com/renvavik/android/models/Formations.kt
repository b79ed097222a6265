package com.renvavik.android.models

/**
 * Groups formations into nested sets: rookie holds the 16 letter formations, a adds eight numbered
 * ones, aa adds eight more and aaa adds the last six, so aaa holds all 38 values. a, aa and aaa
 * are each built as a new set, so changing one does not change the set it was built from.
 */
class Formations {
    companion object {
        val rookie = mutableSetOf(
            Formation.a,
            Formation.b,
            Formation.c,
            Formation.d,
            Formation.e,
            Formation.f,
            Formation.g,
            Formation.h,
            Formation.j,
            Formation.k,
            Formation.l,
            Formation.m,
            Formation.n,
            Formation.o,
            Formation.p,
            Formation.q
        )

        val a =
            (rookie union mutableSetOf(Formation.b2, Formation.b4, Formation.b6, Formation.b7
            ,Formation.b8, Formation.b9
            ,Formation.b19, Formation.b21)).toMutableSet()

        val aa =
            (a union mutableSetOf(Formation.b1, Formation.b11, Formation.b13, Formation.b14
                ,Formation.b15,Formation.b18
                ,Formation.b20, Formation.b22)).toMutableSet()

        val aaa =
            (aa union mutableSetOf(Formation.b3, Formation.b5, Formation.b10, Formation.b12
                ,Formation.b16,Formation.b17)).toMutableSet()

        /**
         * randoms is the same object as rookie, not a copy, so a change to either shows in both.
         */
        val randoms = (
                rookie )
        // Block formations
        val blocks = mutableSetOf(
            Formation.b1, Formation.b2, Formation.b3, Formation.b4,
            Formation.b5, Formation.b6, Formation.b7
            ,Formation.b8, Formation.b9
            ,Formation.b10, Formation.b11, Formation.b12, Formation.b13, Formation.b14, Formation.b15,Formation.b16
            ,Formation.b17, Formation.b18, Formation.b19, Formation.b20, Formation.b21, Formation.b22
        )
    }
}
