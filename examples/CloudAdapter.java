import java.io.FileReader;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Properties;

import com.cyvodex.cloud.utils.IRISUtil;
import com.cyvodex.enslib.pex.BusinessHost;
import com.cyvodex.enslib.pex.InboundAdapter;
import com.cyvodex.enslib.pex.OutboundAdapter;
import com.cyvodex.gateway.GatewayContext;
import com.cyvodex.jdbc.IRIS;
import com.cyvodex.jdbc.IRISConnection;
import com.cyvodex.jdbc.IRISObject;

/**
 * Plays the production engine for one cloud adapter: connects to the database server (or the
 * stand-in) on 127.0.0.1 and hands the connection to GatewayContext, as inside the gateway;
 * creates the adapter by class name with its settings object (Cloud.Settings) from a properties
 * file (integer text becomes a number) and, for an inbound adapter, a business host (Cloud.Host);
 * calls OnConnected and OnInit; then an outbound adapter's method by name with the text arguments
 * given, printing what it returns, or an inbound adapter's OnTask once, printing each input the
 * business host received; then OnTearDown.
 * Arguments: port adapterClass settingsFile [method [argument...]].
 */
public class CloudAdapter {
	public static void main(String[] args) throws Exception {
		// GatewayContext gets the connection before the adapter is created, so whatever the
		// adapter reaches through GatewayContext finds it; the cast needs the jdbc:IRIS driver to
		// return an IRISConnection.
		IRISConnection connection = (IRISConnection) DriverManager.getConnection("jdbc:IRIS://127.0.0.1:" + args[0] + "/USER", "_SYSTEM", "SYS");
		GatewayContext.setConnection(connection);
		IRIS iris = IRIS.createIRIS(connection);
		Object adapter = Class.forName(args[1]).getConstructor().newInstance();
		IRISObject settings = (IRISObject) iris.classMethodObject("Cloud.Settings", "%New");
		Properties properties = new Properties();
		try (FileReader reader = new FileReader(args[2])) {
			properties.load(reader);
		}
		for (String name : properties.stringPropertyNames()) {
			String value = properties.getProperty(name);
			// Only whole-number text such as "30" or "-5" becomes a Long; "3.5" and "+5" stay
			// strings, and digits beyond the long range throw NumberFormatException.
			settings.set(name, value.matches("-?\\d+") ? (Object) Long.valueOf(value) : value);
		}
		if (adapter instanceof InboundAdapter) {
			InboundAdapter inbound = (InboundAdapter) adapter;
			IRISObject host = (IRISObject) iris.classMethodObject("Cloud.Host", "%New");
			host.set("%ConfigName", CloudAdapter.class.getSimpleName());
			inbound.irisHandle = settings;
			inbound.BusinessHost = new BusinessHost();
			inbound.BusinessHost.irisHandle = host;
			inbound.OnConnected();
			inbound.OnInit();
			inbound.OnTask();
			IRISObject inputs = (IRISObject) host.get("Inputs");
			// The list is 1-based: GetAt runs from 1 to Count inclusive, so an empty list prints
			// nothing.
			for (long i = 1; i <= inputs.invokeLong("Count"); i++)
				print(((IRISObject) inputs.invokeObject("GetAt", i)).get("Input"));
			inbound.OnTearDown();
		} else {
			// Every class that is not an InboundAdapter ends up here, so one that is neither fails
			// with ClassCastException.
			OutboundAdapter outbound = (OutboundAdapter) adapter;
			outbound.irisHandle = settings;
			outbound.OnConnected();
			outbound.OnInit();
			if (args.length > 3) {
				String[] text = Arrays.copyOfRange(args, 4, args.length);
				// The first public method, inherited ones included, with this name and argument
				// count is called. getMethods has no set order, so the choice between overloads of
				// equal count is not fixed. With no match nothing is called.
				for (Method m : adapter.getClass().getMethods())
					if (m.getName().equals(args[3]) && m.getParameterCount() == text.length) {
						Object[] values = new Object[text.length];
						for (int i = 0; i < text.length; i++)
							values[i] = value(text[i], m.getParameterTypes()[i]);
						Object result = m.invoke(adapter, values);
						// A void method prints nothing; a null result prints "null".
						if (m.getReturnType() != void.class)
							System.out.println(result);
						break;
					}
			}
			outbound.OnTearDown();
		}
		connection.close();
	}

	/** A text argument as the parameter's type: String, byte[] (UTF-8), or a type with valueOf(String). */
	static Object value(String text, Class<?> type) throws Exception {
		if (type == String.class)
			return text;
		if (type == byte[].class)
			return text.getBytes(StandardCharsets.UTF_8);
		// wrap turns a primitive into its box, so an int parameter calls Integer.valueOf("7"). A
		// type with no static valueOf(String), char among them, throws NoSuchMethodException.
		return MethodType.methodType(type).wrap().returnType().getMethod("valueOf", String.class).invoke(null, text);
	}

	/** An input by its getters, in name order; a stream (a host object) as its content. */
	static void print(Object input) throws Exception {
		StringBuilder line = new StringBuilder();
		Method[] getters = input.getClass().getMethods();
		// getMethods returns methods in no fixed order, so sorting keeps each printed line the
		// same from run to run.
		Arrays.sort(getters, Comparator.comparing(Method::getName));
		for (Method m : getters)
			if (m.getName().startsWith("get") && m.getParameterCount() == 0 && m.getDeclaringClass() != Object.class) {
				Object v = m.invoke(input);
				if (v instanceof IRISObject)
					v = new String(IRISUtil.convertIStreamToJBytes((IRISObject) v), StandardCharsets.UTF_8);
				line.append(line.length() == 0 ? "" : " ").append(m.getName().substring(3)).append('=').append(v);
			}
		System.out.println(line);
	}
}
