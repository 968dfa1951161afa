package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Stand-in for the Bukkit API's plugin manager: calls the handlers registered for an event's own
 * class, in priority order, skipping ignoreCancelled handlers once the event is cancelled.
 */
public class PluginManager {

	private static class Handler {

		private final Listener listener;
		private final Method method;
		private final EventHandler annotation;

		Handler(Listener listener, Method method, EventHandler annotation) {
			this.listener = listener;
			this.method = method;
			this.annotation = annotation;
		}
	}

	private final Map<Class<?>, List<Handler>> handlers = new HashMap<Class<?>, List<Handler>>();

	/**
	 * The plugin is not recorded and only public methods are searched; Bukkit keeps the owning
	 * plugin and also finds non-public handler methods.
	 */
	public synchronized void registerEvents(Listener listener, JavaPlugin plugin) {
		for (Method method : listener.getClass().getMethods()) {
			EventHandler annotation = method.getAnnotation(EventHandler.class);
			// Bukkit also requires the parameter to be an Event type; here any annotated method
			// with one parameter registers.
			if (annotation != null && method.getParameterTypes().length == 1) {
				List<Handler> eventHandlers = handlers.get(method.getParameterTypes()[0]);
				if (eventHandlers == null) {
					eventHandlers = new ArrayList<Handler>();
					handlers.put(method.getParameterTypes()[0], eventHandlers);
				}
				eventHandlers.add(new Handler(listener, method, annotation));
				eventHandlers.sort(Comparator.comparing((Handler handler) -> handler.annotation.priority()));
			}
		}
	}

	public void callEvent(Event event) {
		List<Handler> eventHandlers;
		synchronized (this) {
			eventHandlers = handlers.containsKey(event.getClass()) ? new ArrayList<Handler>(handlers.get(event.getClass())) : new ArrayList<Handler>();
		}
		for (Handler handler : eventHandlers) {
			if (handler.annotation.ignoreCancelled() && event instanceof Cancellable && ((Cancellable) event).isCancelled()) {
				continue;
			}
			try {
				handler.method.invoke(handler.listener, event);
			} catch (InvocationTargetException | IllegalAccessException e) {
				Logger.getLogger("Minecraft").log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName() + " to " + handler.listener.getClass().getName(), e.getCause() != null ? e.getCause() : e);
			}
		}
	}
}
