/*
 * Stand-in for Truecaller's SDK class TrueProfile (the SDK is not served): the app only names the
 * type, as the optional profile of a Truecaller login that this build does not offer.
 */
package com.truecaller.android.sdk

/** A Truecaller user's profile. */
class TrueProfile
