/*
 * Exercises one shared server started before all tests, with service Test, topic Quotes, items
 * EURUSD and GBPUSD, and the Quotes processor. The tests act as the client through Win32StandIn.
 * Each call is posted as a transaction to the server's dispatcher thread, and the call waits for
 * the answer. The tests share the server, the values map and quotes, so listeners added in a test
 * are removed in finally. The advise test leaves GBPUSD at 1.30, and no other test reads that
 * item. awaitDispatcher follows each start so that the service name is registered before anything
 * connects.
 */
package com.fenvetro.ddelink;

import com.sun.jna.Callback;
import com.sun.jna.Native;
import com.sun.jna.platform.win32.WinUser;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import win32.Win32StandIn;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/**
 * The jobs of a DDE server, with the stand-in of Windows' DDEML playing the client.
 */
public class DDEServerTest {
	private static final String SERVICE = "Test";
	private static final String TOPIC = "Quotes";

	/**
	 * Read on the dispatcher thread by the processors and written by the test thread, hence the
	 * concurrent map.
	 */
	private static final Map<String, String> values = new ConcurrentHashMap<String, String>();
	private static final Quotes quotes = new Quotes();
	private static DDEServer server;

	/**
	 * Answers the values of the Quotes topic, accepts their advise loops and handles the execute
	 * commands log (recorded) and fail (throws).
	 */
	private static class Quotes extends AbstractDDERequestProcessor {
		/**
		 * Filled on the dispatcher thread and read by the tests, hence copy-on-write lists.
		 */
		final List<String> stopped = new CopyOnWriteArrayList<String>();
		final List<String> executed = new CopyOnWriteArrayList<String>();

		protected boolean acceptEvent(DataEvent event) {
			// An item outside values, such as Unknown, is not accepted here, so this processor
			// does not answer it.
			return TOPIC.equals(event.getTopic()) && values.containsKey(event.getItem());
		}

		protected void onRequestImpl(DataEvent event) {
			event.setData(values.get(event.getItem()));
		}

		protected boolean onAdviseStartImpl(DataEvent event) {
			return true;
		}

		protected void onAdviseStopImpl(DataEvent event) {
			stopped.add(event.getItem());
		}

		public boolean onExecute(DataEvent event) {
			if ("fail".equals(event.getCommand())) {
				throw new IllegalStateException("fails on purpose");
			}
			if ("log".equals(event.getCommand())) {
				// Records the command with its parameter list, for example "log[a b, x]" for
				// [log("a b", x)].
				executed.add(event.getCommand() + event.getCommandParameters());
				return true;
			}
			// Any other command returns false, and the test expects the whole execute string to be
			// refused then.
			return false;
		}
	}

	/**
	 * Answers "echo ITEM" for every item, and null for the item Null.
	 */
	private static class Echo extends AbstractDDERequestProcessor {
		/**
		 * While true, a request for Formats comes back as "TEXT" rather than "echo Formats". The
		 * request test turns it off to see Echo asked for that item too.
		 */
		boolean filter_system_items = true;

		protected boolean acceptEvent(DataEvent event) {
			return true;
		}

		protected boolean filterSystemItems() {
			return filter_system_items;
		}

		protected void onRequestImpl(DataEvent event) {
			// Null data leaves the request unanswered, and the client gets null.
			event.setData("Null".equals(event.getItem()) ? null : "echo " + event.getItem());
		}

		protected boolean onAdviseStartImpl(DataEvent event) {
			// Refuses every advise loop.
			return false;
		}
	}

	/**
	 * Records connect, confirm and disconnect into a shared list, tagged with its name. accept is
	 * the answer onConnect gives.
	 */
	private static class ConnectionRecorder implements DDEConnectionProcessor {
		final String name;
		final boolean accept;
		final List<String> events;

		ConnectionRecorder(String name, boolean accept, List<String> events) {
			this.name = name;
			this.accept = accept;
			this.events = events;
		}

		public boolean onConnect(ConnectionEvent event) {
			events.add(name + " connect " + event.getService() + "/" + event.getTopic());
			// A refusal here lets the next listener, and after the listeners the MetaInfoManager,
			// decide.
			return accept;
		}

		public void onConnectConfirm(ConnectionEvent event) {
			events.add(name + " confirm " + event.getService() + "/" + event.getTopic() + " " + event.getConversationHandle());
		}

		public void onDisconnect(ConnectionEvent event) {
			events.add(name + " disconnect " + event.getService() + "/" + event.getTopic() + " " + event.getConversationHandle());
		}
	}

	@BeforeClass
	public static void startServer() throws Exception {
		values.put("EURUSD", "1.08");
		values.put("GBPUSD", "1.27");
		server = new DDEServer();
		server.addServiceName(SERVICE);
		server.getMetaInfoManager().announceTopic(TOPIC);
		server.getMetaInfoManager().announceItem(TOPIC, "EURUSD");
		server.getMetaInfoManager().announceItem(TOPIC, "GBPUSD");
		server.addDataListener(quotes);
		server.start();
		// The service name is registered on the dispatcher thread, and without this wait the first
		// connect could find no service.
		awaitDispatcher(server);
	}

	@AfterClass
	public static void destroyServer() {
		server.destroy();
	}

	@Test
	public void ddeIsAvailableOnlyWhereTheSystemIsBound() throws Exception {
		assertTrue(DDEServer.isAvaliable());
		// The previous value is kept so that it can be restored, since every other test needs the
		// property.
		String stand_in = System.clearProperty("ddelink.win32");
		try {
			// A loader with no parent loads DDEServer, JNA and its platform classes afresh.
			// WinAPI's static initializer therefore runs again without the property, and the
			// expected false is the result on a machine that is not Windows.
			URL[] classpath = {location(DDEServer.class), location(Native.class), location(WinUser.class)};
			ClassLoader without_stand_in = new URLClassLoader(classpath, null);
			assertEquals(false, without_stand_in.loadClass(DDEServer.class.getName()).getMethod("isAvaliable").invoke(null));
		} finally {
			System.setProperty("ddelink.win32", stand_in);
		}
	}

	@Test
	public void lifeCycleStartsPausesAndEndsTheDispatcherThread() throws Exception {
		// The snapshot taken before construction isolates the one thread the constructor starts.
		Set<Thread> threads = dispatcherThreads();
		DDEServer other = new DDEServer();
		Set<Thread> started = dispatcherThreads();
		started.removeAll(threads);
		assertEquals(1, started.size());
		other.addServiceName("LifeCycle");
		other.start();
		awaitDispatcher(other);
		// A second start, or a second stop, throws IllegalStateException.
		assertThrows(IllegalStateException.class, other::start);
		int hconv = Win32StandIn.connect("LifeCycle", "System");
		assertEquals("Ready", Win32StandIn.request(hconv, "Status"));
		other.stop();
		assertThrows(IllegalStateException.class, other::stop);
		// While stopped, the open conversation gets no answer. After start it is answered again on
		// the same handle.
		assertNull(Win32StandIn.request(hconv, "Status"));
		other.start();
		assertEquals("Ready", Win32StandIn.request(hconv, "Status"));

		other.destroy();
		// After destroy, the dispatcher thread has to end within 2 s, and the service no longer
		// answers a wild connect.
		Thread thread = started.iterator().next();
		thread.join(2000);
		assertFalse(thread.isAlive());
		assertTrue(Win32StandIn.wildConnect("LifeCycle", null).isEmpty());
	}

	@Test
	public void serviceNamesAreListedUnmodifiableAndConnectable() {
		assertEquals(Collections.singletonList(SERVICE), server.getServiceNames());
		assertThrows(UnsupportedOperationException.class, () -> server.getServiceNames().add("Other"));
		assertNotEquals(0, Win32StandIn.connect(SERVICE, TOPIC));
		// A service nobody registered yields conversation 0.
		assertEquals(0, Win32StandIn.connect("Unknown", TOPIC));
	}

	@Test
	public void connectGoesToTheNewestAcceptingListenerAndEventsReachEveryListener() {
		List<String> events = new CopyOnWriteArrayList<String>();
		// The older listener refuses and the newer one accepts. Connect is asked newest first and
		// stops at the first acceptance, so older never sees this connect. Confirm and disconnect
		// reach both listeners, newest first.
		ConnectionRecorder older = new ConnectionRecorder("older", false, events);
		ConnectionRecorder newer = new ConnectionRecorder("newer", true, events);
		server.addConnectionListener(older);
		server.addConnectionListener(newer);
		try {
			int hconv = Win32StandIn.connect(SERVICE, "Private");
			Win32StandIn.disconnect(hconv);
			assertEquals(Arrays.asList("newer connect Test/Private",
					"newer confirm Test/Private " + hconv, "older confirm Test/Private " + hconv,
					"newer disconnect Test/Private " + hconv, "older disconnect Test/Private " + hconv), events);

			// The older one and then the MetaInfoManager refuse: the topic is not announced.
			server.removeConnectionListener(newer);
			events.clear();
			assertEquals(0, Win32StandIn.connect(SERVICE, "Private"));
			assertEquals(Collections.singletonList("older connect Test/Private"), events);
		} finally {
			server.removeConnectionListener(older);
			server.removeConnectionListener(newer);
		}
	}

	@Test
	public void requestIsAnsweredByTheNewestListenerThatSetsData() {
		int hconv = Win32StandIn.connect(SERVICE, TOPIC);
		// Each answer to a request is a data handle. Reading it in the client frees it, so the
		// count after the request equals the count before.
		int data_handles = Win32StandIn.dataHandles();
		assertEquals("1.08", Win32StandIn.request(hconv, "EURUSD"));
		assertEquals("the answer is freed once delivered", data_handles, Win32StandIn.dataHandles());
		// Quotes does not accept Unknown, and no other listener sets data, so the client gets
		// null.
		assertNull(Win32StandIn.request(hconv, "Unknown"));

		Echo echo = new Echo();
		server.addDataListener(echo);
		try {
			// Echo, added last, answers before Quotes.
			assertEquals("echo EURUSD", Win32StandIn.request(hconv, "EURUSD"));
			// Echo sets null for Null, and Quotes does not know the item, so nothing answers.
			assertNull(Win32StandIn.request(hconv, "Null"));
			// StdDocumentName gets no answer whether system items are filtered or not, as the
			// repeat below shows.
			assertNull(Win32StandIn.request(hconv, "StdDocumentName"));
			assertEquals("TEXT", Win32StandIn.request(hconv, "Formats"));
			echo.filter_system_items = false;
			assertEquals("echo Formats", Win32StandIn.request(hconv, "Formats"));
			assertNull(Win32StandIn.request(hconv, "StdDocumentName"));
		} finally {
			server.removeDataListener(echo);
		}
		// With Echo removed, Quotes answers again.
		assertEquals("1.08", Win32StandIn.request(hconv, "EURUSD"));
	}

	@Test
	public void pokeFailsAndTheServerGoesOn() {
		int hconv = Win32StandIn.connect(SERVICE, TOPIC);
		List<Throwable> thrown = new CopyOnWriteArrayList<Throwable>();
		// An exception thrown out of WinAPI's callback would reach this handler, since
		// Win32StandIn.call hands such exceptions to it the way JNA does. The original handler is
		// restored in finally.
		Callback.UncaughtExceptionHandler handler = Native.getCallbackExceptionHandler();
		Native.setCallbackExceptionHandler((callback, e) -> thrown.add(e));
		try {
			// The poke is not acknowledged.
			assertFalse(Win32StandIn.poke(hconv, "EURUSD", "2.00"));
		} finally {
			Native.setCallbackExceptionHandler(handler);
		}
		assertEquals("nothing thrown out of the callback", Collections.emptyList(), thrown);
		// The value is unchanged and the server still answers.
		assertEquals("1.08", Win32StandIn.request(hconv, "EURUSD"));
	}

	@Test
	public void adviseLoopOfTextDeliversPostedChangesUntilStopped() {
		int hconv = Win32StandIn.connect(SERVICE, TOPIC);
		// Only format 1 (CF_TEXT) is accepted. Format 2 and items not in values are refused.
		assertFalse(Win32StandIn.adviseStart(hconv, "GBPUSD", 2));
		assertFalse(Win32StandIn.adviseStart(hconv, "Unknown", 1));
		assertTrue(Win32StandIn.adviseStart(hconv, "GBPUSD", 1));
		// postAdvise makes the server called back with XTYP_ADVREQ for this loop. Quotes then
		// reads the new value, and the client's queue receives "1.30".
		values.put("GBPUSD", "1.30");
		server.postAdvise(TOPIC, "GBPUSD");
		assertEquals("1.30", Win32StandIn.nextAdvise());
		// Stopping an existing loop returns true, and Quotes records the item in stopped.
		assertTrue(Win32StandIn.adviseStop(hconv, "GBPUSD"));
		assertEquals(Collections.singletonList("GBPUSD"), quotes.stopped);
	}

	@Test
	public void executeIsAcknowledgedOnlyWhenEveryCommandIsHandled() {
		int hconv = Win32StandIn.connect(SERVICE, TOPIC);
		quotes.executed.clear();
		// Two commands in one string. The quoted argument keeps its space, and both are handled,
		// so the execute is acknowledged.
		assertTrue(Win32StandIn.execute(hconv, "[log(\"a b\", x)] [log]"));
		assertEquals(Arrays.asList("log[a b, x]", "log[]"), quotes.executed);
		// The unterminated command fails to parse, so it is refused and nothing is recorded.
		assertFalse(Win32StandIn.execute(hconv, "[log(x"));
		// log runs and is recorded before buy is refused, which is where the third entry "log[]"
		// comes from. Commands before the unhandled one stay done.
		assertFalse(Win32StandIn.execute(hconv, "[log] [buy(x)]"));
		// An exception from onExecute also means no acknowledgement.
		assertFalse(Win32StandIn.execute(hconv, "[fail]"));
		assertEquals(Arrays.asList("log[a b, x]", "log[]", "log[]"), quotes.executed);
	}

	@Test
	public void metaInformationIsServedOnSystemAndAnnouncedTopics() {
		// Announced topics come first, then System.
		assertEquals(Arrays.asList(TOPIC, "System"), new ArrayList<String>(server.getMetaInfoManager().getTopics()));
		int system = Win32StandIn.connect(SERVICE, "System");
		// List items are separated by tabs.
		assertEquals("Quotes\tSystem", Win32StandIn.request(system, "Topics"));
		assertEquals("Just a DDE server.", Win32StandIn.request(system, "Help"));
		assertEquals("Ready", Win32StandIn.request(system, "Status"));
		assertEquals("SysItems\tFormats\tHelp\tStatus\tTopics\tTopicItemList", Win32StandIn.request(system, "SysItems"));
		int hconv = Win32StandIn.connect(SERVICE, TOPIC);
		assertEquals("TEXT", Win32StandIn.request(hconv, "Formats"));
		// An announced topic lists TopicItemList and Formats first, then its announced items in
		// order.
		assertEquals("TopicItemList\tFormats\tEURUSD\tGBPUSD", Win32StandIn.request(hconv, "TopicItemList"));
	}

	@Test
	public void wildConnectAnswersRegisteredServicesWithAnnouncedTopics() {
		// With no service and no topic every pair comes back. Giving both narrows the answer to
		// that one pair.
		assertEquals(Arrays.asList("Test/Quotes", "Test/System"), pairs(Win32StandIn.wildConnect(null, null)));
		assertEquals(Collections.singletonList("Test/System"), pairs(Win32StandIn.wildConnect(SERVICE, "System")));
		assertTrue(Win32StandIn.wildConnect("Unknown", null).isEmpty());
	}

	@Test
	public void invokeCommandRunsOnTheDispatcherThread() throws Exception {
		final CompletableFuture<String> thread = new CompletableFuture<String>();
		server.invokeCommand(() -> thread.complete(Thread.currentThread().getName()));
		// The server's commands run on the thread named DDEDispatcherThread.
		assertEquals("DDEDispatcherThread", thread.get(2, TimeUnit.SECONDS));
	}

	/**
	 * Waits until the dispatcher thread has run the commands queued before, such as a service name's
	 * registration.
	 */
	private static void awaitDispatcher(DDEServer server) throws Exception {
		CompletableFuture<Void> done = new CompletableFuture<Void>();
		server.invokeCommand(() -> done.complete(null));
		// Fails the caller with a TimeoutException if the dispatcher does not reach the command
		// within 2 s.
		done.get(2, TimeUnit.SECONDS);
	}

	private static URL location(Class<?> type) {
		// The jar or directory the class was loaded from.
		return type.getProtectionDomain().getCodeSource().getLocation();
	}

	private static Set<Thread> dispatcherThreads() {
		Set<Thread> threads = new HashSet<Thread>();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// Dispatcher threads are found by name alone.
			if ("DDEDispatcherThread".equals(thread.getName())) {
				threads.add(thread);
			}
		}
		return threads;
	}

	private static List<String> pairs(List<String[]> service_topic_pairs) {
		List<String> pairs = new ArrayList<String>();
		for (String[] pair : service_topic_pairs) {
			// Each pair is shown as "service/topic", for example "Test/Quotes".
			pairs.add(pair[0] + "/" + pair[1]);
		}
		return pairs;
	}
}
