/*
 * A single shared instance keeps, for each event type, a list of listeners sorted by priority,
 * highest first. addEventListener inserts each new listener at its place in that order.
 * dispatchEventWith wraps the data in a fresh ULEvent and calls the listeners in order until one
 * stops propagation; an unknown type does nothing.
 */
package cn.norrovia.events;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 模块间的事件：按优先级从高到低通知同类型的监听者
 */
public class ULEventDispatcher {

    private static final ULEventDispatcher instance = new ULEventDispatcher();

    private static class Listener {
        final int priority;
        final ULEvent.EventCallBack callBack;

        Listener(int priority, ULEvent.EventCallBack callBack) {
            this.priority = priority;
            this.callBack = callBack;
        }
    }

    private final Map<String, List<Listener>> listeners = new HashMap<>();

    public static ULEventDispatcher getInstance() {
        return instance;
    }

    public void addEventListener(String type, int priority, ULEvent.EventCallBack callBack) {
        List<Listener> list = listeners.computeIfAbsent(type, k -> new ArrayList<>());
        int index = 0;
        // Skipping entries of equal priority puts a new listener after earlier ones with the same
        // priority. For example, priorities [5,3] plus a new 3 give [5,3,new 3].
        while (index < list.size() && list.get(index).priority >= priority) {
            index++;
        }
        list.add(index, new Listener(priority, callBack));
    }

    public void dispatchEventWith(String type, Object data) {
        ULEvent event = new ULEvent(data);
        List<Listener> list = listeners.get(type);
        if (list == null) {
            return;
        }
        // Iterating over a copy lets a callback add listeners without a
        // ConcurrentModificationException. Listeners added that way first hear the next dispatch.
        for (Listener listener : new ArrayList<>(list)) {
            listener.callBack.callEvent(event);
            if (event.stopped) {
                return;
            }
        }
    }
}
