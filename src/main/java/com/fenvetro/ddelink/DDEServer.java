package com.fenvetro.ddelink;

import com.fenvetro.ddelink.impl.CompositeDDEConnectionProcessor;
import com.fenvetro.ddelink.impl.CompositeDDERequestProcessor;
import com.fenvetro.ddelink.impl.CreateStringHandleCommand;
import com.fenvetro.ddelink.impl.FreeStringHandleCommand;
import com.fenvetro.ddelink.impl.InvokeRunnableCommand;
import com.fenvetro.ddelink.impl.PostAdviseCommand;
import com.fenvetro.ddelink.impl.RegisterServiceNameCommand;
import com.fenvetro.ddelink.utils.ExecFormatParser;
import com.fenvetro.logging.Logging;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;

/**
 * DDE Server provide access to DDE protocol through set of notification methods.
 *
 */
public class DDEServer implements DDECallback {

    /**
     * The default size of internal string dictionary.
     */
    private static final int STRINGS_TO_KEEP = 1500;

    private static final Logging log = Logging.getLogging(DDEServer.class);

    // ========== private instance fields ==========

    private CompositeDDEConnectionProcessor connection_listener = new CompositeDDEConnectionProcessor();
    private CompositeDDERequestProcessor data_listener = new CompositeDDERequestProcessor();
    private DDEDispatcherThread dispatcher_thread;
    private boolean running;
    private Map<Integer, ConversationParameters> conversation_parameters = new HashMap<Integer, ConversationParameters>();
    private StringResourceManager resource_manager;
    private MetaInfoManager meta_info_manager;
    private List<String> service_names;

	/**
	 * Each string handle takes 4 bytes in the XTYP_WILDCONNECT reply.
	 */
	private static final int HANDLE_SIZE = 4;

	// ========== public interface ==========

    public DDEServer() {
		// The semaphore has one permit and it is taken here, so the second acquire blocks until
		// the dispatcher thread has initialised DDE. Only then can string handles be created
		// through it. An interrupt is logged and construction continues.
		Semaphore semaphore = new Semaphore(1);
		try {
			semaphore.acquire(1);
			dispatcher_thread = new DDEDispatcherThread(this, semaphore);
			dispatcher_thread.start();
			semaphore.acquire(1);
		} catch (InterruptedException e) {
			log.error("Can not sync with DDE thread ", e);  //NON-NLS
		}
		resource_manager = new StringResourceManager(STRINGS_TO_KEEP);
		service_names = new CopyOnWriteArrayList<String>();
		meta_info_manager = new MetaInfoManager();
		running = false;
		// Registered under both roles, so its topics feed the XTYP_WILDCONNECT reply.
		addDataListener(meta_info_manager);
		addConnectionListener(meta_info_manager);
		log.info("DDE server created @ " + System.identityHashCode(this));    //NON-NLS
	}

    /**
     * Stops this server and delete all thread resources including a dispatcher threads.
     */
    public void destroy() {
        // stop() throws when not running, hence the check.
        if (running) {
            stop();
        }
		resource_manager.clear();
		// Freeing commands were queued by clear() first, so they run before the stop command.
		dispatcher_thread.stopThread();
        log.info("DDE server destroyed @ " + System.identityHashCode(this));	//NON-NLS
    }

	/**
	 * Returns a meta-information manager. The manager is registered as both data and
	 * connection listener of this server.
	 *
	 * @return not null MetaInfoManager instance object
	 */
	public MetaInfoManager getMetaInfoManager() {
		return meta_info_manager;
	}

	/**
     * Check server availability use on current machine.
     *
     * @return true if DDE can be used on this machine else false
     */
    public static boolean isAvaliable() {
        return DDEManager.isDDEAvailable();
    }

    /**
     * Adds connection listener. It must implements to handle connection events. Listener can add
     * or remove at any time.
     *
     * @param listener DDEConnectionProcessor object
     */
    public void addConnectionListener(DDEConnectionProcessor listener) {
        connection_listener.addListener(listener);
    }

    /**
     * Remove connection listener.
     *
     * @param listener DDEConnectionProcessor object
     */
    public void removeConnectionListener(DDEConnectionProcessor listener) {
        connection_listener.removeListener(listener);
    }

    /**
     * Adds data request listeners
     *
     * @param listener DDERequestProcessor object wholes interested in a data_event requests
     */
    public void addDataListener(DDERequestProcessor listener) {
        data_listener.addListener(listener);
    }

    /**
     * Removes data request listeners
     *
     * @param listener DDERequestProcessor object wholes interested in a data_event requests
     */
    public void removeDataListener(DDERequestProcessor listener) {
        data_listener.removeListener(listener);
    }

    /**
     * Starts server by resuming dispatching of DDE messages.
     *
     * @throws IllegalStateException if DDE server is already run
     */
    public void start() {
        if (running) {
            throw new IllegalStateException("DDE Server is already running.");
        }
		running = true;
		dispatcher_thread.setPaused(false);
        log.info("DDE server started @ " + System.identityHashCode(this));	//NON-NLS
    }

    /**
     * Stops server by pausing dispatching of DDE messages.
     *
     * @throws IllegalStateException if DDE server has not been started.
     */
    public void stop() {
        if (!running) {
            throw new IllegalStateException("DDE Server is already stopped.");
        }
		running = false;
		// Only DDE messages are dropped while stopped. Queued commands, including string handle
		// work, keep running.
		dispatcher_thread.setPaused(true);
        log.info("DDE server stopped @ " + System.identityHashCode(this));	//NON-NLS
    }

    /**
     * Returns service names list.
     * This list is immutable and must not be modify.
     *
     * @return service names list that was add via {@link #addServiceName(String)}
     * @see #addServiceName(String)
     */
    public List<String> getServiceNames() {
        return Collections.unmodifiableList(service_names);
    }

    /**
     * Adds new service name.
     * Multiple service names can be registered.
     *
     * @param name service name
     */
    public void addServiceName(String name) {
        // The lookup may block until the dispatcher thread creates the handle. Registration is
        // queued and not awaited.
        service_names.add(name);
		int name_handle = lookupStringHandle(name);
		dispatcher_thread.invokeCommand(new RegisterServiceNameCommand(name_handle));
		log.info("DDE server now known as " + name + " @ " + System.identityHashCode(this));	//NON-NLS
    }

	/**
	 * Post notification to client, in order to indicate that a new data item is ready for it.
	 * Data for a particular item are delivered by sending the DDE_REQUEST message.
	 *
     * @param topic topic which item is changed
     * @param item name of changed item
     */
    public void postAdvise(String topic, String item) {
		// Both handle lookups may block. The advise itself is queued and not awaited.
		dispatcher_thread.invokeCommand(new PostAdviseCommand(lookupStringHandle(topic), lookupStringHandle(item)));
    }

	/**
	 * Looks up a string in a string-handle table and returns the unique value
	 * associated with it.
	 *
	 * @param s string to look up
	 * @return handle that corresponds with given string
	 */
	private int lookupStringHandle(String s) {
		assert null != s;
		return resource_manager.getHandle(s);
	}

	// ========== internal callback from other threads ==========
    /**
     * Internal callback for receiving events from other threads
     * equivalent c++ defined as:
     * <pre>
     * HDDEDATA CALLBACK DdeCallback ( UINT uType, UINT uFMT, HCONV hconv, HSZ hsz1, HSZ hsz2, HDDEDATA hdata, DWORD dwData1, DWORD dwData2)
     * </pre>
     */
    @Override
    public int callback(int uType, int uFMT, int hconv, int hsz1, int hsz2, int hdata, int dwData1, int dwData2) {
        // Runs on the dispatcher thread, reached through DDEManager by its thread id.
        long dde_instance = DDEManager.getInstanceForCurrentThread();
        String service = null;
        String topic = null;
        DataEvent data_event;
        ConversationParameters conv_names = null;
        String item;

        switch (uType) {
            case WinAPI.XTYP_ADVSTART:
                conv_names = conversation_parameters.get(hconv);
                topic = resource_manager.getString(hsz1);
                item = resource_manager.getString(hsz2);
                // A nonzero reply accepts the advise loop.
                return data_listener.onAdviseStart(new DataEvent(hconv, conv_names.service, topic, item, uFMT)) ? 1 : 0;
            case WinAPI.XTYP_ADVSTOP:
                conv_names = conversation_parameters.get(hconv);
                topic = resource_manager.getString(hsz1);
                item = resource_manager.getString(hsz2);
                data_listener.onAdviseStop(new DataEvent(hconv, conv_names.service, topic, item, uFMT));
                break;
            // Service and topic are recorded against hconv here. Later transactions on the
            // conversation take the service from this entry.
            case WinAPI.XTYP_CONNECT_CONFIRM:
                service = resource_manager.getString(hsz2);
                topic = resource_manager.getString(hsz1);
                connection_listener.onConnectConfirm(new ConnectionEvent(service, topic, hconv));
                conversation_parameters.put(hconv, new ConversationParameters(service, topic));
                break;
            case WinAPI.XTYP_ADVREQ:
            case WinAPI.XTYP_REQUEST:
                conv_names = conversation_parameters.get(hconv);
                topic = resource_manager.getString(hsz1);
                item = resource_manager.getString(hsz2);
                data_event = new DataEvent(hconv, conv_names.service, topic, item, uFMT);
                if (WinAPI.XTYP_ADVREQ == uType) {
                    data_listener.onAdviseRequest(data_event);
                } else {
                    data_listener.onRequest(data_event);
                }
                // When no listener set data, the reply is 0. Data set to null also gives 0.
                if (data_event.isDataSet()) {
                    byte[] data_array = data_event.getData();
                    if (null == data_array) {
                        return 0;   // null signals XTYP_ERROR according with DDEML documentation
                    }
                    // if data is not null it have to be zero terminated
                    byte[] zero_terminated = new byte[data_array.length + 1];
                    System.arraycopy(data_array, 0, zero_terminated, 0, data_array.length);
                    zero_terminated[zero_terminated.length - 1] = 0;

                    // Not application-owned, so DDEML frees the handle once it has passed the data on.
                    return WinAPI.DdeCreateDataHandle(dde_instance, zero_terminated, hsz2, 0);
                }
                return 0;
            // For connects, hsz1 holds the topic and hsz2 the service.
            case WinAPI.XTYP_CONNECT:
                service = resource_manager.getString(hsz2);
                topic = resource_manager.getString(hsz1);
                return connection_listener.onConnect(new ConnectionEvent(service, topic)) ? 1 : 0;
            case WinAPI.XTYP_DISCONNECT:
                // Removed on disconnect. The listener gets the service and topic recorded at
                // confirm.
                conv_names = conversation_parameters.remove(hconv);
                connection_listener.onDisconnect(new ConnectionEvent(conv_names.service, conv_names.topic, hconv));
                break;
            case WinAPI.XTYP_EXECUTE:
                conv_names = conversation_parameters.get(hconv);
                topic = resource_manager.getString(hsz1);
                String command_string = WinAPI.DdeGetDataAsString(hdata);
				log.info("New command(s) : " + command_string);
				// Commands run in parsed order. The first unhandled or failing one makes the reply
				// 0, and commands before it have already run.
				ExecFormatParser parser = new ExecFormatParser(command_string);
				if (!parser.parse()) {
					log.warn("Command parsing failed : " + command_string);
					return 0;
				}
				List<List<String>> command_list = parser.getParsingResult();
				for (List<String> command : command_list) {
					// The first element is the command name. Removing it leaves the same list
					// holding only the parameters.
					String command_name = command.get(0);
					command.remove(0);
					data_event = new DataEvent(hconv, conv_names.service, topic, command_name, command);
					try {
						if (!data_listener.onExecute(data_event)) {
							log.error("No handler found for command " + command_name + "(" + command + ")");
							return 0;
						}
					} catch (Exception e) {
						log.error("Error happened during execution of command " + command_name + "(" + command + ")", e);
						return 0;
					}
				}
                // DDE_FACK only after every command was handled.
                return WinAPI.DDE_FACK;
			case WinAPI.XTYP_POKE:
				// Poke is not supported by this DDE server: 0 is DDE_FNOTPROCESSED.
				return 0;
            case WinAPI.XTYP_WILDCONNECT: {
                // reply with a zero-terminated list of (service, topic) handle pairs
                List<Integer> service_name_handles = getServiceNameHandles();
                // A zero hsz2 or hsz1 matches any service or topic. A named service that is not
                // registered here gets 0.
                if (0 != hsz2) {
                    boolean ok = false;
                    for (int handle : service_name_handles) {
                        if (WinAPI.DdeCmpStringHandles(hsz2, handle)) {
                            ok = true;
                            break;
                        }
                    }
                    if (!ok) {
                        return 0;
                    }
                    service_name_handles = Collections.singletonList(hsz2);
                }
                List<Integer> topic_handles = 0 == hsz1 ? getTopicHandles() : Collections.singletonList(hsz1);
                int data_size = service_name_handles.size() * topic_handles.size();
                if (0 == data_size) {
                    return 0;
                }
                // One extra pair for the zero terminator, each pair being two handles. For
                // example, 2 services and 3 topics give 6 pairs, so (6 + 1) * 2 * 4 = 56 bytes.
                byte[] data = new byte[(data_size + 1) * 2 * HANDLE_SIZE];
                int offs = 0;
                for (int service_name_handle : service_name_handles) {
                    for (int topic_handle : topic_handles) {
                        offs = storeInt(service_name_handle, data, offs);
                        offs = storeInt(topic_handle, data, offs);
                    }
                }
                offs = storeInt(0, data, offs);
                offs = storeInt(0, data, offs);
                assert offs == data.length;
                return WinAPI.DdeCreateDataHandle(dde_instance, data, 0, 0);
            }
            default:
                break;
        }
        return 0;
    }

	/**
	 * Writes the low byte first. For example, 0x01020304 becomes 04 03 02 01. Returns the next
	 * free offset.
	 */
	private static int storeInt(int value, byte[] buffer, int offs) {
		for (int i = 0; i < HANDLE_SIZE; i++) {
			buffer[offs++] = ((byte) (value & 0xFF));
			value >>>= 8;
		}
		return offs;
	}

    private List<Integer> getTopicHandles() {
        Collection<String> topics = getMetaInfoManager().getTopics();
        List<Integer> result = new ArrayList<Integer>(topics.size());
        for (String topic : topics) {
            result.add(lookupStringHandle(topic));
        }
        return result;
    }

    private List<Integer> getServiceNameHandles() {
        List<String> names = getServiceNames();
        List<Integer> result = new ArrayList<Integer>(names.size());
        for (String name : names) {
            result.add(lookupStringHandle(name));
        }
        return result;
    }

    private static class ConversationParameters {
        String service, topic;

        public ConversationParameters(String service, String topic) {
            this.service = service;
            this.topic = topic;
        }
    }

    /**
     * Keeps two maps in step, holding at most size entries each. Both use insertion order, so the
     * first-created handle is evicted first.
     */
    private class StringResourceManager {
        private int size;

        LinkedHashMap<String, Integer> string_to_handle_map = new LinkedHashMap<String, Integer>() {
            @Override
            protected boolean removeEldestEntry(java.util.Map.Entry<String, Integer> eldest) {
                // The evicted pair is removed from the other map too, and its handle is freed.
                if (size() > StringResourceManager.this.size) {
                    // remove also from the other map
                    handle_to_string_map.remove(eldest.getValue());
					onRemove(eldest.getKey(), eldest.getValue());
                    return true;
                } else {
                    return false;
                }
            }
        };

        LinkedHashMap<Integer, String> handle_to_string_map = new LinkedHashMap<Integer, String>() {
            @Override
            protected boolean removeEldestEntry(java.util.Map.Entry<Integer, String> eldest) {
                // Mirrors the other map's eviction, so whichever map overflows, both lose the
                // pair.
                if (size() > StringResourceManager.this.size) {
                    // remove also from the other map
                    string_to_handle_map.remove(eldest.getValue());
					onRemove(eldest.getValue(), eldest.getKey());
					return true;
                }
                return false;
            }
        };

        public StringResourceManager(int size) {
            this.size = size;
        }

		public int getHandle(String string) {
			// The maps are shared by the caller's and the dispatcher thread, so they are used under
			// this object's lock. The lock is not held while waiting for the dispatcher thread.
			synchronized (this) {
				Integer value = string_to_handle_map.get(string);
				if (null != value) {
					handle_to_string_map.get(value);
					return value;
				}
			}
			// New handles are created on the dispatcher thread while the caller waits. On that
			// thread itself the creation runs inline.
			CreateStringHandleCommand command = new CreateStringHandleCommand(string);
			dispatcher_thread.invokeCommandAndWait(command);
			synchronized (this) {
				// Each put may evict the oldest pair from both maps.
				string_to_handle_map.put(string, command.getHandle());
				handle_to_string_map.put(command.getHandle(), string);
			}
			return command.getHandle();
		}

		synchronized String getString(int handle) {
			String value = handle_to_string_map.get(handle);
			if (null != value) {
				string_to_handle_map.get(value);
				return value;
			} else {
				// Handles not in the cache are resolved through DDEML and are not added to it.
				return WinAPI.DdeQueryString(DDEManager.getInstanceForCurrentThread(), handle);
			}
		}

		private void onRemove(String string, int handle) {
			// Freeing is queued, not awaited.
			dispatcher_thread.invokeCommand(new FreeStringHandleCommand(handle));
		}

		public synchronized void clear() {
			// Frees every cached handle through queued commands, then empties both maps.
			for (int handle : handle_to_string_map.keySet()) {
				dispatcher_thread.invokeCommand(new FreeStringHandleCommand(handle));
			}
			string_to_handle_map.clear();
			handle_to_string_map.clear();
		}
	}

	/**
	 * Invoke runnable in dispatcher thread of DDE server.
	 *
	 * @param runnable Runnable object to run
	 */
	public void invokeCommand(Runnable runnable) {
		// The runnable runs later on the dispatcher thread, including while the server is stopped.
		dispatcher_thread.invokeCommand(new InvokeRunnableCommand(runnable));
	}

}
