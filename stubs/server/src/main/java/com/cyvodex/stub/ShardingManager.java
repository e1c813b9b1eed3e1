package com.cyvodex.stub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The sharding configuration of one stand-in server (DatabaseServer.sharding), and what the
 * server serves from it: the sharded-insert flag of a PP reply, the server class
 * %BigData.ShardingManager and the routine qsetpart^%apiSQL (both called through ServerClasses).
 * <p>
 * shards(addresses) lists the shard servers, each "host:port/NAMESPACE" (other stand-ins or
 * namespaces of this one, on loopback); they are the factors of every plan, in this order.
 * table(name, key) shards a table by the hash of its key column, or round robin when key is null;
 * table(name, key, owner, rangeSize, ranges) shards it by a key column holding ids of the owner
 * table, whose ids 0, 1, ... go in the given number of ranges of rangeSize ids, dealt in turn to
 * the shard servers. A PP of an INSERT with parameters into a sharded table is a sharded insert.
 * <p>
 * Served (table names compared without schema and case; a failure is a server error):
 * <ul>
 * <li>%BrokerShardOp("SQ", insert[, 3]) for "INSERT INTO table (columns) VALUES (values)": a list
 * of 1, the insert (the shard query), the key count, per key its ordinal among the parameters and
 * its name, the shard count, per shard host, port (text), namespace and its lowest hash (the
 * shards split the 2048 hashes evenly); for a foreign-id table then the range count, the count of
 * ranges given, the range size, the owner and one char per range given, the one-based shard.
 * The same for "SELECT %ID FROM table", the form a master asks with when it has no key fields:
 * the key count is 0.
 * <li>%GetShardMapRanges("SQ", owner, first): a list of 1, the range count, the count given, first
 * and one char per range given from first.
 * <li>%IsEntitySharded("SQ", table): a boolean. %ListShardAddresses(): a list of 1, 0, the shard
 * count and per shard host, port and namespace.
 * <li>qsetpart^%apiSQL(mfpi, query 2 ... n, query 1): a list of the factor count and per query and
 * shard the query, host, port (text), namespace, 0, "", "" (mfpi is not used).
 * </ul>
 * A reply gives at most MAP_CHUNK (3) ranges of a map.
 */
public final class ShardingManager {
	static final String CLASS = "%BigData.ShardingManager";
	static final int MAP_CHUNK = 3;
	private static final int MAXHASH = 2048;
	private static final Pattern INSERT = Pattern.compile("\\s*INSERT\\s+INTO\\s+([^\\s(]+)\\s*\\(([^)]*)\\)\\s*VALUES\\s*\\((.*)\\)\\s*",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final Pattern SELECT_ID = Pattern.compile("\\s*SELECT\\s+%ID\\s+FROM\\s+(\\S+)\\s*", Pattern.CASE_INSENSITIVE);

	/** The configuration of the server whose session runs on this thread. */
	static final ThreadLocal<ShardingManager> SESSION = new ThreadLocal<ShardingManager>();

	private static final class Table {
		String key;
		String owner;
		int rangeSize;
		int ranges;
	}

	/** host, port, namespace of each shard server */
	private final List<String[]> shards = new ArrayList<String[]>();
	private final Map<String, Table> tables = new HashMap<String, Table>();

	public synchronized ShardingManager shards(String... addresses) {
		shards.clear();
		for (String a : addresses)
			shards.add(a.split("[:/]"));
		return this;
	}

	public ShardingManager table(String name, String key) {
		return table(name, key, null, 0, 0);
	}

	public synchronized ShardingManager table(String name, String key, String owner, int rangeSize, int ranges) {
		Table t = new Table();
		t.key = key;
		t.owner = owner;
		t.rangeSize = rangeSize;
		t.ranges = ranges;
		tables.put(bare(name), t);
		return this;
	}

	private static String bare(String table) {
		return table.substring(table.lastIndexOf('.') + 1).toUpperCase();
	}

	synchronized boolean shardedInsert(String sql) {
		Matcher m = INSERT.matcher(sql);
		return m.matches() && sql.contains("?") && tables.containsKey(bare(m.group(1)));
	}

	synchronized Object classMethod(String method, Object[] a) {
		switch (method) {
			case "%BrokerShardOp":
				return brokerShardOp(ListCodec.text(a[1]));
			case "%GetShardMapRanges": {
				Table t = null;
				for (Table each : tables.values())
					if (each.owner != null && bare(each.owner).equals(bare(ListCodec.text(a[1]))))
						t = each;
				if (t == null)
					throw NativeSession.fail("No shard map of " + ListCodec.text(a[1]));
				int first = NativeSession.number(a[2]).intValue();
				String map = ranges(t, first);
				return new ListCodec.Writer().add(1).add(t.ranges).add(map.length()).add(first).add(map).toByteArray();
			}
			case "%IsEntitySharded":
				return tables.containsKey(bare(ListCodec.text(a[1])));
			case "%ListShardAddresses": {
				ListCodec.Writer w = new ListCodec.Writer().add(1).add(0).add(shards.size());
				for (String[] s : shards)
					w.add(s[0]).add(Integer.parseInt(s[1])).add(s[2]);
				return w.toByteArray();
			}
			default:
				throw NativeSession.fail("Class method " + CLASS + "." + method + " does not exist");
		}
	}

	private byte[] brokerShardOp(String sql) {
		Matcher m = INSERT.matcher(sql);
		boolean insert = m.matches();
		Matcher id = SELECT_ID.matcher(sql);
		Table t = insert ? tables.get(bare(m.group(1))) : id.matches() ? tables.get(bare(id.group(1))) : null;
		if (t == null)
			throw NativeSession.fail("<SQL ERROR> Not an INSERT into or SELECT %ID FROM a sharded table: " + sql);
		ListCodec.Writer w = new ListCodec.Writer().add(1).add(sql);
		if (t.key == null || !insert) {
			w.add(0);
		} else {
			List<String> columns = Arrays.asList(m.group(2).toUpperCase().replaceAll("\\s", "").split(","));
			String[] values = m.group(3).replaceAll("\\s", "").split(",");
			int i = columns.indexOf(t.key.toUpperCase());
			if (i < 0 || i >= values.length || !values[i].equals("?"))
				throw NativeSession.fail("<SQL ERROR> Shard key " + t.key + " is not a parameter of " + sql);
			int ordinal = 0;
			for (int j = 0; j < i; j++)
				ordinal += values[j].equals("?") ? 1 : 0;
			w.add(1).add(ordinal).add(t.key);
		}
		w.add(shards.size());
		for (int i = 0; i < shards.size(); i++)
			w.add(shards.get(i)[0]).add(shards.get(i)[1]).add(shards.get(i)[2]).add(i * MAXHASH / shards.size());
		if (t.owner != null) {
			String map = ranges(t, 1);
			w.add(t.ranges).add(map.length()).add(t.rangeSize).add(t.owner).add(map);
		}
		return w.toByteArray();
	}

	/** The map from range first on: the one-based shard of each range, as a char. */
	private String ranges(Table t, int first) {
		StringBuilder map = new StringBuilder();
		for (int r = first; r <= t.ranges && map.length() < MAP_CHUNK; r++)
			map.append((char) (1 + (r - 1) % shards.size()));
		return map.toString();
	}

	synchronized byte[] qsetpart(Object[] a) {
		List<Object> queries = new ArrayList<Object>(Arrays.asList(a).subList(1, a.length));
		queries.add(0, queries.remove(queries.size() - 1));
		ListCodec.Writer w = new ListCodec.Writer().add(queries.size() * shards.size());
		for (Object q : queries)
			for (String[] s : shards)
				w.add(ListCodec.text(q)).add(s[0]).add(s[1]).add(s[2]).add(0).add("").add("");
		return w.toByteArray();
	}
}
