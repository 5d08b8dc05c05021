/*
 * Posts one request and reads its reply on a worker thread, and encodes tagged values in both
 * directions. run serializes params into a memory buffer with encode, posts it, checks for HTTP
 * 200, decodes the reply with decode and records its progress in status, which is volatile so
 * other threads may poll it. cancel closes everything at the end of run. The static ids are shared
 * by the whole process, and init fills only did, lat and lon.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.HttpConnection;

/**
 * The HTTP worker of NetworkRequest: posts one request table and reads the reply table. Also holds
 * the client ids sent with every request and the wire codec: each value is its type tag (typeOf)
 * and its data; tables, lists and arrays start with their entry count.
 */
public final class ClientInfo implements Runnable {

	public static String serverDomain;

	public static int cid;

	public static int did;

	public static int aid;

	public static String lat;

	public static String lon;

	/** 0 not started, 1 running, 2 reply read, 3 failed. */
	public volatile int status;

	private HttpConnection connection;

	private DataOutputStream output;

	private DataInputStream input;

	private Hashtable params;

	private Hashtable response;

	public ClientInfo(HttpConnection connection, DataOutputStream output, DataInputStream input) {
		this.connection = connection;
		this.output = output;
		this.input = input;
	}

	/** The device id is taken from the platform name; no location is known. */
	public static void init() {
		String platform = System.getProperty("microedition.platform");
		// Masking the sign bit keeps the id non-negative; a missing property gives 0.
		did = platform == null ? 0 : platform.hashCode() & 0x7fffffff;
		lat = "";
		lon = "";
	}

	public void setParams(Hashtable params) {
		this.params = params;
	}

	public Hashtable getResponse() {
		return response;
	}

	public void run() {
		status = 1;
		try {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			// Encoding runs before the connection is touched, so a value that typeOf cannot tag
			// fails here with status 3 and nothing is sent.
			encode(new DataOutputStream(body), params);
			connection.setRequestMethod(HttpConnection.POST);
			connection.setRequestProperty("Content-Type", "application/octet-stream");
			// Streams given to the constructor are used as they are; only missing ones are opened
			// from the connection.
			if (output == null) {
				output = connection.openDataOutputStream();
			}
			output.write(body.toByteArray());
			output.flush();
			if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
				throw new IOException();
			}
			if (input == null) {
				input = connection.openDataInputStream();
			}
			// A reply whose top value is not a table fails the cast, and the catch turns that into
			// status 3.
			response = (Hashtable) decode(input);
			status = 2;
		} catch (Exception e) {
			status = 3;
		}
		// This runs after success and failure alike, so the connection is closed once run returns.
		cancel();
	}

	/** Closes the streams and the connection; a read or write still under way then fails. */
	public void cancel() {
		try {
			if (output != null) {
				output.close();
			}
			if (input != null) {
				input.close();
			}
			connection.close();
		} catch (IOException e) {
		}
	}

	/** Wire type tag of a value: 0 Integer, 1 Boolean, 2 Hashtable, 3 Vector, 4 String, arrays +8; -1 for others. */
	public static byte typeOf(Object value) {
		if (value instanceof Integer) {
			return 0;
		}
		if (value instanceof Boolean) {
			return 1;
		}
		if (value instanceof Hashtable) {
			return 2;
		}
		if (value instanceof Vector) {
			return 3;
		}
		if (value instanceof String) {
			return 4;
		}
		if (value instanceof Integer[]) {
			return 8;
		}
		if (value instanceof String[]) {
			return 12;
		}
		return -1;
	}

	public static void encode(DataOutputStream out, Object value) throws IOException {
		// An unsupported value, null included, still writes its tag -1 before the default case
		// throws.
		byte type = typeOf(value);
		out.writeByte(type);
		switch (type) {
			case 0:
				out.writeInt(((Integer) value).intValue());
				break;
			case 1:
				out.writeBoolean(((Boolean) value).booleanValue());
				break;
			case 2: {
				Hashtable table = (Hashtable) value;
				out.writeInt(table.size());
				// Entries go out in the table's enumeration order, key then value, each fully
				// tagged, so nested tables and lists recurse.
				for (Enumeration keys = table.keys(); keys.hasMoreElements();) {
					Object key = keys.nextElement();
					encode(out, key);
					encode(out, table.get(key));
				}
				break;
			}
			case 3: {
				Vector list = (Vector) value;
				out.writeInt(list.size());
				for (int i = 0; i < list.size(); i++) {
					encode(out, list.elementAt(i));
				}
				break;
			}
			case 4:
				// writeUTF writes a two-byte length prefix, so a string over 65535 encoded bytes
				// throws.
				out.writeUTF((String) value);
				break;
			case 8: {
				Integer[] ints = (Integer[]) value;
				out.writeInt(ints.length);
				for (int i = 0; i < ints.length; i++) {
					out.writeInt(ints[i].intValue());
				}
				break;
			}
			case 12: {
				String[] strings = (String[]) value;
				out.writeInt(strings.length);
				for (int i = 0; i < strings.length; i++) {
					out.writeUTF(strings[i]);
				}
				break;
			}
			default:
				throw new IOException("type");
		}
	}

	public static Object decode(DataInputStream in) throws IOException {
		byte type = in.readByte();
		if (type == 0) {
			return new Integer(in.readInt());
		}
		if (type == 1) {
			return in.readBoolean() ? Boolean.TRUE : Boolean.FALSE;
		}
		if (type == 4) {
			return in.readUTF();
		}
		// Every tag other than 0, 1 and 4 reads a count first, unknown tags included. For example,
		// {"a": 1} arrives as tag 2, count 1, tag 4 with "a", then tag 0 with 1.
		int count = in.readInt();
		switch (type) {
			case 2: {
				Hashtable table = new Hashtable();
				for (int i = 0; i < count; i++) {
					Object key = decode(in);
					table.put(key, decode(in));
				}
				return table;
			}
			case 3: {
				// A negative count makes Vector and the array allocations throw a runtime
				// exception rather than an IOException.
				Vector list = new Vector(count);
				for (int i = 0; i < count; i++) {
					list.addElement(decode(in));
				}
				return list;
			}
			case 8: {
				Integer[] ints = new Integer[count];
				for (int i = 0; i < count; i++) {
					ints[i] = new Integer(in.readInt());
				}
				return ints;
			}
			case 12: {
				String[] strings = new String[count];
				for (int i = 0; i < count; i++) {
					strings[i] = in.readUTF();
				}
				return strings;
			}
			default:
				throw new IOException("type");
		}
	}
}
