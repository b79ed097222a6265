/*
 * Fills the empty slots of a mask of jumps with formations drawn at random from the current
 * league's pool, without repeats inside one jump. init must run first, because it sets the league,
 * the point limit and the per-slot column styles, and it resets the bags. Bags are per-style pools
 * refilled from the league set whenever they are empty. generate draws from them through drawItem,
 * and shuffle then reorders the filled slots of the last result.
 */
package com.renvavik.android.models

class Generator {
    var league = 0
    var stopAt = 3
    var result: ArrayList<Jump> = ArrayList()

    lateinit var stylesInfo: ArrayList<ColumnStyle>
    var bags: HashMap<ColumnStyle, MutableSet<Formation>> = HashMap()

    fun init(league: Int, stylesInfo: ArrayList<ColumnStyle>) {
        bags = HashMap()
        this.league = league
        this.stylesInfo = stylesInfo
        // League 0 or 1 gives a limit of 3, league 2 gives 4 and league 3 gives 5, and any other
        // league leaves stopAt unchanged.
        when (league) {
            0 -> { stopAt = 3}
            1 -> { stopAt = 3}
            2 -> { stopAt = 4}
            3 -> { stopAt = 5}
        }
    }

    val leagueSet: Set<Formation>
    get() = when (league) {
        0 -> Formations.rookie
        1 -> Formations.a
        2 -> Formations.aa
        3 -> Formations.aaa
        else -> mutableSetOf()
    }

    /**
     * Each jump is a shallow copy of a mask jump, and filled slots remove their formation from
     * every bag. An empty slot draws only while the points are below stopAt, rechecked after each
     * draw. With stopAt 3, a block (2) followed by another formation (1) leaves later slots null.
     */
    fun generate(mask: ArrayList<Jump>, numberOfJumps : Int): ArrayList<Jump> {
        result = ArrayList()
        mask.forEach{
            result.add(it.clone() as Jump)
        }

        result.forEach { jump ->
            jump.forEachIndexed { i, formation ->
                if (formation != null) {
                    removeFromBag(formation)
                } else if (jump.pointsCount() < stopAt) {
                    val style = stylesInfo[i]
                    jump[i] = drawItem(style, jump)
                }
            }
        }

        return result
    }

    fun shuffle(): ArrayList<Jump> {
        // Shuffle the filled slots of each jump among themselves, keeping empty slots in place
        result.forEach { jump ->
            val contentFromList = jump.clone() as Jump

            contentFromList.shuffle()

            val filledIndexes = ArrayList<Int>()
            // filledIndexes holds the positions of non-null slots, and the shuffled copy has the
            // same number of non-null items, so id stays in range.
            for ((i, el) in jump.withIndex()) {
                if (el != null) filledIndexes.add(i)
            }

            // Example: [A, null, B] with the copy shuffled to [null, B, A] gives filledIndexes [0,
            // 2], so B goes to 0 and A goes to 2.
            var id = 0
            for (el in contentFromList) {
                if (el != null) {
                    jump[filledIndexes[id]] = el
                    id += 1
                }
            }
        }

        return result
    }

    fun drawItem(style: ColumnStyle, jump: Jump): Formation? {
        if (style == ColumnStyle.NONE) return null

        // Tries the EITHER pool first, narrowed to this column's style, and falls back to the
        // style's own pool only when that leaves nothing.
        var usedStyle = ColumnStyle.EITHER
        var bag = getBag(ColumnStyle.EITHER)
        var filteredBag = filter(bag, style, jump)

        if (filteredBag.isEmpty()) {
            usedStyle = style
            bag = getBag(style)
            filteredBag = filter(bag, style, jump)
        }

        if (filteredBag.isEmpty()) {
            print("no possible items available for draw")
            return null
        }

        val item = filteredBag.random()
        // Removes the item from the unfiltered bag, because filter returns a new set here, and
        // other bags still hold the item.
        bag.remove(item)
        bags[usedStyle] = bag

        return item
    }

    fun removeFromBag(formation: Formation) {
        // Creates the EITHER bag first so the formation is removed from it as well.
        getBag(ColumnStyle.EITHER)
        for ((_, b) in bags) {
            b.remove(formation)
        }
    }

    fun getBag(type: ColumnStyle): MutableSet<Formation> {
        var bag = bags[type]

        // An emptied bag is refilled with the whole league set, so formations can repeat across
        // jumps once a pool runs out.
        if (bag == null || bag.isEmpty()) {
            val set = mutableSetOf<Formation>()
            set.addAll(leagueSet)
            bag = filter(set, type, null)
            bags[type] = bag
        }

        return bag
    }

    fun filter(bag: MutableSet<Formation>, style: ColumnStyle, jump: Jump?): MutableSet<Formation> {
        var bag = bag

        // filter items already listed in this jump
        if (jump != null) {
            var usedThisJump = setOf<Formation>()
            for (item in jump) {
                if (item != null) usedThisJump += item
            }
            bag = bag.subtract(usedThisJump).toMutableSet()
        }

        // Any other style keeps the bag as it is, so with a null jump the input set itself is
        // returned.
        bag = when (style) {
            ColumnStyle.BLOCK -> bag.intersect(Formations.blocks).toMutableSet()
            ColumnStyle.RANDOMS -> bag.intersect(Formations.randoms).toMutableSet()
            else -> bag
        }

        return bag
    }
}
