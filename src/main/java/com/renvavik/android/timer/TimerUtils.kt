/*
 * Turns a millisecond count into a short clock string, such as 65300 into "1:05.30".
 */
package com.renvavik.android.timer

object TimerUtils {
    /* convert milliseconds to readable countdown format
     * for example: 27500ms --> 27.50
     */
    fun formatMillis(timerMillis: Int, useTimerFormatting: Boolean = false): String {
        val hundredths = (timerMillis / 10 % 100)
        val seconds = (timerMillis / 1000 % 60)
        // Minutes wrap at 60, so a full hour formats as "0.00".
        val mins = (timerMillis / 1000 / 60 % 60)

        var format = "%01d:"

        // Seconds are zero-padded only after a minute part or from 10 up, so 5000 gives "5.00".
        val secondsFormat =
            if (seconds >= 10 || mins != 0)
                "%02d"
            else
                "%01d"

        // Timer formatting separates hundredths with " : ", for example "27 : 50".
        val hundredthsFormat = if (useTimerFormatting) " : %02d" else ".%02d"

        // With no whole minute, the string starts directly with seconds.
        return (if(mins == 0)
            String.format("", mins)
        else
            String.format(
                if (mins >= 10) "%d:" else format,
                mins
            )
                ) +
                String.format(
                    secondsFormat,
                    seconds
                ) +
                String.format(
                    hundredthsFormat,
                    hundredths
                )
    }

}
