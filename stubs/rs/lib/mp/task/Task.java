// Stand-in for the engine's task (rs.lib): starts once and finishes once, as done, error or cancel.
package rs.lib.mp.task;

import rs.lib.mp.RsError;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Signal;

public class Task {
    public final Signal<Event> onFinishSignal = new Signal<>();
    private boolean started;
    private boolean finished;
    private boolean cancelled;
    private RsError error;

    public void start() {
        if (started) return;
        started = true;
        doInit();
        if (!finished) doStart();
    }

    public boolean isStarted() { return started; }
    public boolean isFinished() { return finished; }
    public boolean isCancelled() { return cancelled; }
    public boolean isSuccess() { return finished && !cancelled && error == null; }
    public RsError getError() { return error; }

    public void done() {
        finish();
    }

    public void errorFinish(RsError e) {
        if (finished) return;
        error = e;
        finish();
    }

    public void cancel() {
        if (finished) return;
        cancelled = true;
        doCancel();
        finish();
    }

    private void finish() {
        if (finished) return;
        finished = true;
        TaskEvent event = new TaskEvent(this);
        doFinish(event);
        onFinishSignal.dispatch(event);
    }

    protected void doInit() {}
    protected void doStart() {}
    protected void doCancel() {}
    protected void doFinish(TaskEvent event) {}
}
