// Stand-in for the engine's event listener (rs.lib): a plain callback interface.
package rs.lib.mp.event;

public interface EventListener<T> {
    void onEvent(T event);
}
