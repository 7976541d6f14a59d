/*
 * Marker interface with no members.
 */
package jp.co.peldarel.dknetlib.info;

public interface TimeZoneEntry {
}
