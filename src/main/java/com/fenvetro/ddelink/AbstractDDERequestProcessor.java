package com.fenvetro.ddelink;

/**
 * Adapter designed to just process data events.
 */
public abstract class AbstractDDERequestProcessor implements DDERequestProcessor {

	/**
	 * Advise and plain requests pass the same acceptance checks and both go to onRequestImpl, so a
	 * subclass answers both in one place.
	 */
	public void onAdviseRequest(DataEvent data_event) {
		if (acceptEventImpl(data_event)) {
			onRequestImpl(data_event);
		}
	}

	public void onRequest(DataEvent data_event) {
		if (acceptEventImpl(data_event)) {
			onRequestImpl(data_event);
		}
	}

	/**
	 * The format check runs first and onAdviseStartImpl runs only if every check passes. Returning
	 * false refuses the advise loop. Plain requests and stops are never format-checked.
	 */
	public boolean onAdviseStart(DataEvent data_event) {
		return (acceptFormat(data_event)) &&
				acceptEventImpl(data_event) &&
				onAdviseStartImpl(data_event);
	}

	public void onAdviseStop(DataEvent data_event) {
		if (acceptEventImpl(data_event)) {
			onAdviseStopImpl(data_event);
		}
	}

    /**
     * Default implementation of this method always returns false, so Execute commands are not processed.
     *
     * If you extends from this class and want to process Execute commands
     * please override this method
     *
     * @param data_event incapsulated data request
     * @return true if event processing is supported by this processor and false otherwise
     */
    public boolean onExecute(DataEvent data_event) {
        return false;
    }

	/**
	 * StdDocumentName is always dropped before acceptEvent is asked. Formats and TopicItemList are
	 * dropped only after acceptEvent accepts, and only while filterSystemItems returns true.
	 */
	private boolean acceptEventImpl(DataEvent data_event) {
		if (filterStandardExcelItem() && "StdDocumentName".equals(data_event.getItem())) {
			return false;
		}

		if (!acceptEvent(data_event)) {
			return false;
		}

		if (!filterSystemItems()) {
			return true;
		}

		return !"Formats".equals(data_event.getItem()) && !"TopicItemList".equals(data_event.getItem());
	}

	/**
	 * Controls whether StdDocumentName events sent by Excel are discarded.
	 */
	private boolean filterStandardExcelItem() {
		return true;
	}

	/**
	 * Controls whether or not DDERequestProcessor discards system items, such
	 * as Formats and TopicItemList.
	 *
	 * @return true, if system items should be discarded.
	 */
	protected boolean filterSystemItems() {
		return true;
	}

	/**
	 * Processing is start if the clipboard format of data_event is equal to CF_TEXT. If you may to process other format please override this method.
	 */
	protected boolean acceptFormat(DataEvent data_event) {
		// Other formats refuse the advise start.
		return WinAPI.CF_TEXT == data_event.getFormat();
	}

	/**
	 * Hook for implementation acceptance conditions.
	 * Derived classes apply their own conditions here.
	 *
	 * @param data_event - info about data event.
	 * @return if data event can be processed in current implementation or not in additional to basic logic.
	 */
	protected abstract boolean acceptEvent(DataEvent data_event);

	protected abstract void onRequestImpl(DataEvent data_event);

	protected abstract boolean onAdviseStartImpl(DataEvent data_event);

	protected void onAdviseStopImpl(DataEvent data_event) {
		// empty method
	}
}
