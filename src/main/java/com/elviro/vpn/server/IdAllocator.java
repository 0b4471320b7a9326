/*
 * Reserves a block of ids in one transaction. The counter row is read with a row lock and moved on
 * by count, and the change is committed before the ids are built in memory.
 */
package com.elviro.vpn.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Hands out ids for a table's column from a counter kept in the database (table id_counter,
 * one row per "table.column"), so no id is given twice.
 */
public class IdAllocator {

	/**
	 * Reserves count new ids and closes the connection it is given.
	 */
	public static synchronized int[] allocate(Connection conn, String table, String column, int count) throws SQLException {
		String name = table + "." + column;
		try {
			conn.setAutoCommit(false);
			// Creates the counter table on first use, so no separate setup step is needed.
			conn.createStatement().execute("create table if not exists id_counter (name varchar(128) primary key, next_id int not null)");
			PreparedStatement select = conn.prepareStatement("select next_id from id_counter where name = ? for update");
			select.setString(1, name);
			ResultSet rs = select.executeQuery();
			boolean exists = rs.next();
			// A name with no row starts at 1. For example, no row and a count of 3 give ids 1, 2
			// and 3 and store 4; the next call with a count of 2 gets 4 and 5.
			int first = exists ? rs.getInt(1) : 1;
			PreparedStatement write = conn.prepareStatement(exists ? "update id_counter set next_id = ? where name = ?"
					: "insert into id_counter (next_id, name) values (?, ?)");
			write.setInt(1, first + count);
			write.setString(2, name);
			write.executeUpdate();
			conn.commit();

			int[] ids = new int[count];
			for (int i = 0; i < count; i++) {
				ids[i] = first + i;
			}
			return ids;
		} finally {
			conn.close();
		}
	}
}
