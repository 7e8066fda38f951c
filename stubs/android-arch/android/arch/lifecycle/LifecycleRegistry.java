/*
 * Stand-in for the android.arch lifecycle library, which Maven Central does not serve: only the
 * members that the support library 28.0.0 calls.
 */
package android.arch.lifecycle;

/** Holds the owner's state; nothing in this app observes it. */
public class LifecycleRegistry extends Lifecycle {
    private State state = State.INITIALIZED;

    public LifecycleRegistry(LifecycleOwner owner) {
    }

    public void handleLifecycleEvent(Event event) {
        switch (event) {
            case ON_CREATE: case ON_STOP: state = State.CREATED; break;
            case ON_START: case ON_PAUSE: state = State.STARTED; break;
            case ON_RESUME: state = State.RESUMED; break;
            case ON_DESTROY: state = State.DESTROYED; break;
            // ON_ANY is ignored here; the library throws.
            default: break;
        }
    }

    public void markState(State state) {
        this.state = state;
    }

    @Override
    public State getCurrentState() {
        return state;
    }
}
