/*
 * Immutable generic pair whose record equals and hashCode compare both values.
 */
package ca.MidaVik.Utilities;

public record Pair<T, U>(T first, U second) {
}
