// Stand-in for Fabric API's Event: listeners registered by mods and called by the host.
package net.fabricmc.fabric.api.event;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public final class Event<T> {
	private final List<T> listeners = new ArrayList<>();

	public void register(T listener) {
		listeners.add(listener);
	}

	/** Host side: calls every registered listener, in registration order. */
	public void invoke(Consumer<T> call) {
		listeners.forEach(call);
	}

	/** Host side: drops the listeners of a previous server in the same JVM. */
	public void clear() {
		listeners.clear();
	}
}
