/*
 * Holds one jump as a list of nullable formation slots and scores it with pointsCount. Formations
 * in Formations.blocks count 2, null slots count 0 and any other formation counts 1, so [block,
 * other, null] scores 3.
 */
package com.renvavik.android.models

class Jump : ArrayList<Formation?>()  {
    override fun contains(element: Formation?): Boolean  {
        return super.contains(element)
    }

    override val size: Int
        get() = super.size

    override fun indexOf(element: Formation?): Int {
        return super.indexOf(element)
    }

    override fun lastIndexOf(element: Formation?): Int {
        return super.lastIndexOf(element)
    }

    override fun remove(element: Formation?): Boolean {
        return super.remove(element)
    }


    fun pointsCount(): Int {
        var count = 0
        this.forEach {
            count += when {
                Formations.blocks.contains(it) -> 2
                it == null -> 0
                else -> 1
            }
        }

        return count
    }
}
