/*
 * Carries one dispatch's payload to each listener. stopImmediatePropagation sets a flag that the
 * dispatcher checks after each callback.
 */
package cn.norrovia.events;

public class ULEvent {

    public interface EventCallBack {
        void callEvent(ULEvent event);
    }

    public Object data;
    boolean stopped;

    ULEvent(Object data) {
        this.data = data;
    }

    /**
     * 不再通知后面的监听者
     */
    public void stopImmediatePropagation() {
        stopped = true;
    }
}
