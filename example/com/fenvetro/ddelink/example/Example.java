/*
 * Starts a DDE server with one service and one topic whose items are the NAME=VALUE arguments,
 * then acts as a client through Win32StandIn and prints each answer. The anonymous processor and
 * the client share the values map. Requests read from it, and an execute of set(NAME, VALUE)
 * writes to it and then calls postAdvise, which pushes the new value into the advise loop the
 * client opened. The client must not connect before the service name is registered, so it first
 * waits for a command queued on the server's thread.
 */
package com.fenvetro.ddelink.example;

import com.fenvetro.ddelink.AbstractDDERequestProcessor;
import com.fenvetro.ddelink.DDEServer;
import com.fenvetro.ddelink.DataEvent;
import win32.Win32StandIn;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * Serves the items NAME=VALUE given as arguments under service "Example", topic "Quotes", then plays
 * the DDE client through the stand-in of Windows' DDEML and prints each step with its answer.
 */
public class Example {
	private static final String TOPIC = "Quotes";

	public static void main(String[] args) {
		if (!DDEServer.isAvaliable()) {
			System.out.println("DDE is not available here");
			System.exit(1);
		}
		// With no arguments there would be no first item to advise on or set, so the program stops
		// here.
		if (0 == args.length) {
			System.out.println("Usage: Example NAME=VALUE...");
			System.exit(1);
		}
		// Insertion order keeps the requests in argument order and makes `first` the first
		// argument's name.
		final Map<String, String> values = new LinkedHashMap<String, String>();
		final DDEServer server = new DDEServer();
		server.addServiceName("Example");
		server.getMetaInfoManager().announceTopic(TOPIC);
		for (String arg : args) {
			// The limit of 2 lets a value contain '=': "A=b=c" gives name "A" and value "b=c". An
			// argument with no '=' gives a one-element array, and name_value[1] then throws.
			String[] name_value = arg.split("=", 2);
			values.put(name_value[0], name_value[1]);
			server.getMetaInfoManager().announceItem(TOPIC, name_value[0]);
		}
		server.addDataListener(new AbstractDDERequestProcessor() {
			protected boolean acceptEvent(DataEvent event) {
				// Items not announced from the arguments get no answer from this processor.
				return TOPIC.equals(event.getTopic()) && values.containsKey(event.getItem());
			}

			protected void onRequestImpl(DataEvent event) {
				event.setData(values.get(event.getItem()));
			}

			protected boolean onAdviseStartImpl(DataEvent event) {
				return true;
			}

			// Only set with exactly two parameters on a known name is handled. For "[set(EURUSD,
			// 1.10)]" the parameters are [EURUSD, 1.10]. The value is replaced, and the advise
			// loop started below then delivers "1.10" to nextAdvise. Any other command returns
			// false, so the client's execute prints false, as for buy below.
			public boolean onExecute(DataEvent event) {
				List<String> parameters = event.getCommandParameters();
				if (!"set".equals(event.getCommand()) || 2 != parameters.size() || !values.containsKey(parameters.get(0))) {
					return false;
				}
				values.put(parameters.get(0), parameters.get(1));
				server.postAdvise(TOPIC, parameters.get(0));
				return true;
			}
		});
		server.start();
		// The service name is registered on the DDE thread, so the client waits for a command queued
		// after it.
		CompletableFuture<Void> registered = new CompletableFuture<Void>();
		server.invokeCommand(() -> registered.complete(null));
		registered.join();

		// The result is 0 when the connect is refused.
		int hconv = Win32StandIn.connect("Example", TOPIC);
		System.out.println("connect Example/" + TOPIC + ": conversation " + hconv);
		for (String name : values.keySet()) {
			System.out.println("request " + name + ": " + Win32StandIn.request(hconv, name));
		}
		String first = values.keySet().iterator().next();
		System.out.println("advise start " + first + ": " + Win32StandIn.adviseStart(hconv, first, 1));
		String set = "[set(" + first + ", 1.10)]";
		System.out.println("execute " + set + ": " + Win32StandIn.execute(hconv, set));
		System.out.println("advised " + first + ": " + Win32StandIn.nextAdvise());
		String unhandled = "[buy(" + first + ")]";
		System.out.println("execute " + unhandled + ": " + Win32StandIn.execute(hconv, unhandled));
		int system = Win32StandIn.connect("Example", "System");
		// The System topic answers its Topics item with a tab-separated list of topics, for
		// example "Quotes\tSystem".
		System.out.println("request System/Topics: " + Win32StandIn.request(system, "Topics"));
		Win32StandIn.disconnect(system);
		Win32StandIn.disconnect(hconv);
		System.out.println("disconnected");
		// Ends the server's dispatcher thread.
		server.destroy();
	}
}
