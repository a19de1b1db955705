/*
 * Release versions that compare numerically by major, then minor, then patch, so 1.10.0 sorts
 * after 1.9.9.
 */
package io.pelvenor.host.desktop.updater

/** A release version `major.minor.patch`, ordered numerically. */
data class SemVer(val major: Int, val minor: Int, val patch: Int) : Comparable<SemVer> {
    override fun compareTo(other: SemVer): Int = compareValuesBy(this, other, SemVer::major, SemVer::minor, SemVer::patch)

    override fun toString(): String = "$major.$minor.$patch"
}
