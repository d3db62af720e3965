package jp.norvemex.mobileid.installer.mts;

class MtsDiscoveryCallbackManager$1 implements Runnable {
	final MtsDiscoveryCallbackManager manager;
	final MtsDiscoveryCallbackManager$MtsDiscoveryCallbacks listener;

	MtsDiscoveryCallbackManager$1(MtsDiscoveryCallbackManager manager, MtsDiscoveryCallbackManager$MtsDiscoveryCallbacks listener) {
		this.manager = manager;
		this.listener = listener;
	}

	public void run() {
		// Takes the same monitor as the dispatch loops, so removal happens only between passes.
		synchronized (manager.hashMap) {
			// Uses the same key registerListener used, the listener's hashCode.
			MtsDiscoveryCallbackManager$MtsDiscoveryCallbacks tmpLis = (MtsDiscoveryCallbackManager$MtsDiscoveryCallbacks) manager.hashMap.remove(Integer.valueOf(listener.hashCode()));
			if (null != tmpLis);
		}
	}
}
