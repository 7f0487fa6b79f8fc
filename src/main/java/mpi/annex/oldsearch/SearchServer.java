/*
 * Socket server for SearchEngineCommands. main builds one shared static engine, optionally
 * initializes or loads it, and then accepts connections forever. Each connection gets its own
 * SearchServer thread, which reads one command, runs it on the shared engine and writes back one
 * ArrayList before closing the socket.
 */
package mpi.annex.oldsearch;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class SearchServer extends Thread {

	private static AnnexSearchEngine searchEngine;
	public final static int SERVER_PORT = 2000;
	/**
	 * Deserialization accepts only these class names. Number is listed because serialized Integer
	 * and Long objects carry their superclass descriptor. A new parameter type added to a command
	 * must be listed here too.
	 */
	private static final Set<String> COMMAND_CLASSES = new HashSet<String>(
			Arrays.asList(new String[] {
					SearchEngineCommand.class.getName(),
					ArrayList.class.getName(),
					String.class.getName(),
					Number.class.getName(),
					Integer.class.getName(),
					Long.class.getName(),
					Boolean.class.getName(),
					Date.class.getName() }));
	private Socket s;

	/**
	 * Starts the thread at once, so one connection is handled per thread and callers need not call
	 * start.
	 */
	public SearchServer(Socket s) {
		this.s = s;
		this.start();
	}

	@Override
	public void run() {
		try {
			// resolveClass runs for every class descriptor in the stream. An unlisted class throws
			// InvalidClassException before it is loaded, and the catch below ends the connection
			// without sending a reply.
			ObjectInputStream input = new ObjectInputStream(s.getInputStream()) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc)
						throws IOException, ClassNotFoundException {
					if (!COMMAND_CLASSES.contains(desc.getName())) {
						throw new InvalidClassException(desc.getName(),
								"unexpected class in search command");
					}
					return super.resolveClass(desc);
				}
			};

			SearchEngineCommand command = new SearchEngineCommand(
					SearchEngineCommand.PING);

			System.out.println("knoep");
			System.out.flush();
			// Reads exactly one command per connection, matching SearchClient, which opens a new
			// socket for each command.
			command = (SearchEngineCommand) input.readObject();
			
			
			// Priority is raised only while the shared engine processes the command. If process
			// throws, the reset below is skipped, but the thread ends anyway.
			this.setPriority(Thread.MAX_PRIORITY);
			ArrayList result = searchEngine.process(command);
			this.setPriority(Thread.NORM_PRIORITY);

			ObjectOutputStream output = new ObjectOutputStream(s
					.getOutputStream());
			output.writeObject(result);
			output.flush();

			input.close();
			output.close();

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				s.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public static void main(String[] args) {
		int port = SERVER_PORT;

		try {
			searchEngine = new AnnexSearchEngine();

			// The first argument selects init, load or neither. A port can be given only as the
			// second argument, so changing the port needs some first argument. A non-numeric port
			// throws, and the server never starts listening.
			if (args.length > 0) {
				if (args[0].equals("init")) {
					searchEngine.init();
				} else if (args[0].equals("load")) {
					searchEngine.load();
				}

				if (args.length > 1) {
					port = Integer.parseInt(args[1]);
				}
			}

			ServerSocket ss = new ServerSocket(port);
			
			System.out.println("\n\nThe search server is listening on port " + port + " ....");

			// Accepts without end. A failing accept leaves the loop through the catch and stops
			// the server.
			while (true) {
				new SearchServer(ss.accept());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
