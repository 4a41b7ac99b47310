package com.fenvetro.ddelink;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * This class provides access to DDE server meta info.
 * It allows implications like: "I want to know what topics are provided by this server."
 */
public class MetaInfoManager extends AbstractDDERequestProcessor implements DDERequestProcessor, DDEConnectionProcessor {
    /**
     * Fixed replies for items of the System topic. "Topics" is answered from the announced topics
     * instead of from this map.
     */
    private static final Map<String, String> CONSTANT_SYSTEM_TOPIC_VALUES = new HashMap<String, String>();

    /**
     * Maps each topic to its item names. The TreeMap keeps topics sorted by name, so the Topics
     * reply lists them alphabetically.
     */
    private Map<String, List<String>> topics_and_items = new TreeMap<String, List<String>>();

    private static final String TEXT_FORMAT = "TEXT";

    static {
        CONSTANT_SYSTEM_TOPIC_VALUES.put("Help", "Just a DDE server.");
        CONSTANT_SYSTEM_TOPIC_VALUES.put("Status", "Ready");
        CONSTANT_SYSTEM_TOPIC_VALUES.put("Topics", "System");
        CONSTANT_SYSTEM_TOPIC_VALUES.put("SysItems", "SysItems\tFormats\tHelp\tStatus\tTopics\tTopicItemList");
    }

    /**
     * Creates new instance of this class.
     */
    public MetaInfoManager() {
        // This must come before the loop, because announceItem looks up a list that only
        // announceTopic creates.
        announceTopic("System");
        for (String system_item: CONSTANT_SYSTEM_TOPIC_VALUES.keySet()) {
            announceItem("System", system_item);
        }
    }

    /**
     * Announces new item that is provided by this server in the TopicItemList.
     * @param topic is a topic which contains announced item.
     * @param item is an item name.
     */
    public void announceItem(String topic, String item) {
        // The topic must have been announced first. Items keep their announcement order, and
        // duplicates are not checked.
        topics_and_items.get(topic).add(item);
    }

    /**
     * Announces new topic that is provided by this server.
     * @param topic is a topic name.
     */
    public void announceTopic(String topic) {
        if (!topics_and_items.containsKey(topic)) { // if the topic is new
            // The list is put in before the two announceItem calls below, because they look it up.
            topics_and_items.put(topic, new ArrayList<String>());
            // announce std. items. inside the same topic.
            announceItem(topic, "TopicItemList");
            announceItem(topic, "Formats");
        }
    }

    /**
     * Returns all announced topics.
     * @return all announced topics.
     */
    public Collection<String> getTopics() {
        return Collections.unmodifiableCollection(topics_and_items.keySet());
    }

    //------------------- Implementation --------------------

    protected boolean acceptEvent(DataEvent event) {
        // && binds tighter than ||, so every System event is accepted, plus non-execute
        // TopicItemList and Formats events on any topic.
        return "System".equals(event.getTopic()) ||
                !event.isExecuteEvent() &&
                ("TopicItemList".equals(event.getItem()) ||
                "Formats".equals(event.getItem()));
    }

    protected boolean filterSystemItems() {
        return false;
    }

    protected boolean onAdviseStartImpl(DataEvent event) {
        return true;
    }

    protected void onRequestImpl(DataEvent event) {
        if ("Formats".equals(event.getItem())) {
            event.setData(TEXT_FORMAT);
        } else if ("TopicItemList".equals(event.getItem())) {
            StringBuffer data = new StringBuffer();
            // Items are tab-separated in announcement order; for example, a newly announced topic
            // gives "TopicItemList\tFormats".
            for (String item: topics_and_items.get(event.getTopic())) {
                if (data.length() > 0)
                    data.append('\t');
                data.append(item);
            }
            event.setData(data.toString());
        } else if ("System".equals(event.getTopic())) {
            // the item is one of the constant system items
            if ("Topics".equals(event.getItem())) {
                StringBuffer data = new StringBuffer();
                // For example, topics "Quotes" and "System" give "Quotes\tSystem".
                for (String topic: topics_and_items.keySet()) {
                    if (data.length() > 0)
                        data.append('\t');
                    data.append(topic);
                }
                event.setData(data.toString());
            } else {
                event.setData(CONSTANT_SYSTEM_TOPIC_VALUES.get(event.getItem()));
            }
        }
    }


    //------------ DDEConnectionProcessor implementation -------------

    /**
     * Called when client tries to connect to this server.
     * @param event is an object containing all info about this event.
     * @return user can reject establishing connection with a specific topic.
     */
    public boolean onConnect(ConnectionEvent event) {
        // Only connections to announced topics are accepted.
        return getTopics().contains(event.getTopic());
    }

    /**
     * Called after connect successfully established. This event also contains information about capabilities
     * of DDE conversation.
     * @param event is an object containing all info about this event.
     */
    public void onConnectConfirm(ConnectionEvent event) {
    }

    /**
     * Called when client disconnects.
     * @param event is an object containing all info about this event.
     */
    public void onDisconnect(ConnectionEvent event) {
    }
}
