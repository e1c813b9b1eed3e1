package com.cyvodex.sqf;

/**
 * Id-range map of a foreign-id sharded table: map[range] is the one-based factor of an id range
 * (ranges numbered from 1, index 0 unused), each range rangeSize ids wide; mapOwner names the
 * table that owns the map.
 */
public record ForeignIdInfo(int[] map, int rangeSize, String mapOwner) {
}
