/*
 * Runs a small JDBC round trip: defaults fill in missing arguments, one reused prepared statement
 * inserts three priced rows, and the table is printed cheapest first.
 */
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Connects to the server (or the stand-in) on 127.0.0.1, creates a table, inserts with a prepared
 * statement, queries and prints. Arguments: [port [user [password]]].
 */
public class Example {
	public static void main(String[] args) throws SQLException {
		String url = "jdbc:IRIS://127.0.0.1:" + (args.length > 0 ? args[0] : "1972") + "/USER";
		String user = args.length > 1 ? args[1] : "_SYSTEM";
		String password = args.length > 2 ? args[2] : "SYS";
		try (Connection c = DriverManager.getConnection(url, user, password); Statement s = c.createStatement()) {
			// IF NOT EXISTS lets the program run again, but each run adds three more rows, so the
			// output grows.
			s.executeUpdate("CREATE TABLE IF NOT EXISTS fruit (name VARCHAR(20), price DECIMAL(6,2))");
			try (PreparedStatement ins = c.prepareStatement("INSERT INTO fruit (name, price) VALUES (?, ?)")) {
				String[] names = { "apple", "pear", "fig" };
				for (int i = 0; i < names.length; i++) {
					ins.setString(1, names[i]);
					// Price is 1.25 times (i + 1): apple 1.25, pear 2.50, fig 3.75.
					ins.setBigDecimal(2, new java.math.BigDecimal("1.25").multiply(java.math.BigDecimal.valueOf(i + 1)));
					ins.executeUpdate();
				}
			}
			try (ResultSet rs = s.executeQuery("SELECT name, price FROM fruit ORDER BY price")) {
				while (rs.next())
					System.out.println(rs.getString(1) + " " + rs.getBigDecimal(2));
			}
		}
	}
}
