package com.renvavik.android.models

import java.util.Random

/**
 * One side of a card. design: 1 image only, 2 text with image, 3 text only, 4 text over the
 * image; null keeps the layout's default.
 */
data class QuestionAnswer(var text: String? = "", var imageName: String = "", var design: Int? = null) {

    companion object {
        val random: QuestionAnswer
            get() {
                return QuestionAnswer(text = randomOf("Which formation is this?", "What comes next?", "Name the block", ""),
                        imageName = randomOf("1.png", "2.png", ""),
                        design = randomOf(1, 2, 3, 4))
            }
    }
}

/**
 * Shared by the models, so random picks don't each need their own generator.
 */
val random = Random()

fun <T> randomOf(vararg items: T): T = items[random.nextInt(items.size)]
