/*
 * Holds a contact id, a phone number and a numeric score.
 */
package com.lannerix.jennacalls.home

data class ContactRecommendation(
  val contactId: Long,
  val number: String,
  val score: Double,
)
