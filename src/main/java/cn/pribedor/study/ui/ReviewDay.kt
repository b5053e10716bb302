/*
 * Holds one day's review totals: its date, words and mistakes.
 */
package cn.pribedor.study.ui

import java.time.LocalDate

data class ReviewDay(val date: LocalDate, val words: Int, val mistakes: Int)
