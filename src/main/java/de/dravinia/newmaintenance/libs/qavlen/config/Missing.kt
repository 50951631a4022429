/*
 * Declares Missing, an internal singleton object with no members or state.
 */
package de.dravinia.newmaintenance.libs.qavlen.config

internal object Missing
