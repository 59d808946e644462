/*
 * Lists seven destinations; declaration order fixes each entry's ordinal.
 */
package com.lorretec.study

enum class Destination {
    DECKS,
    LIBRARY,
    ACCOUNT,
    CHALLENGE,
    STATS,
    JOURNEY,
    PREFERENCES
}
