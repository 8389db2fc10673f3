package de.vallenix.purelog.internal.puresync.impl.input;

import de.vallenix.purelog.internal.puresync.input.PSKeyBinding;
import de.vallenix.purelog.internal.puresync.input.PSKeyContext;

/**
 * Adapter wrapping an optional native {@code KeyBinding}. Starts PENDING
 * unless a native binding is given, and can later be pointed at another
 * adapter via {@link #install(PSIKeyBindingAdapter)}, to which
 * {@link #consumeClick} then delegates.
 */
public final class PSIKeyBindingAdapter implements PSKeyBinding
{
    /** Marker enum for state transitions. */
    public enum State { PENDING, INSTALLED, REJECTED }

    private final PSIKeyBindingBackend backend;
    private final Object nativeKeyBinding;
    private final String translationKey;
    private final int glfwKey;
    private final String category;
    private final PSKeyContext context;

    /**
     * Both fields are volatile so that consumeClick sees install and reject calls from other
     * threads without locking.
     */
    private volatile PSIKeyBindingAdapter installedAdapter = null;
    private volatile State state = State.PENDING;

    public PSIKeyBindingAdapter(PSIKeyBindingBackend backend,
                                  Object nativeKeyBinding,
                                  String translationKey,
                                  int glfwKey,
                                  String category,
                                  PSKeyContext context)
    {
        this.backend = backend;
        this.nativeKeyBinding = nativeKeyBinding;
        this.translationKey = translationKey == null ? "puresync.key.unknown" : translationKey;
        this.glfwKey = glfwKey;
        this.category = category == null ? "puresync.key.category" : category;
        this.context = context == null ? PSKeyContext.UNIVERSAL : context;
        // A native binding makes the adapter usable at once. Without one it stays PENDING until
        // install or reject is called.
        if (nativeKeyBinding != null)
        {
            this.state = State.INSTALLED;
        }
    }

    @Override public String translationKey() { return translationKey; }
    @Override public int glfwKey() { return glfwKey; }
    @Override public String category() { return category; }
    @Override public PSKeyContext context() { return context; }

    /**
     * Installs the actual adapter. After this, the state advances to
     * INSTALLED and subsequent {@link #consumeClick()} calls delegate to the
     * installed adapter. A null adapter rejects this one instead.
     */
    public void install(PSIKeyBindingAdapter installed)
    {
        if (installed == null)
        {
            reject("install: installed adapter null");
            return;
        }
        // The delegate is written before the volatile state write, so a reader that sees INSTALLED
        // also sees the delegate.
        this.installedAdapter = installed;
        this.state = State.INSTALLED;
    }

    /**
     * Progresses the adapter into the REJECTED state. Subsequent
     * {@link #consumeClick()} calls return {@code false}.
     */
    public void reject(String reason)
    {
        // A later install with a non-null adapter still moves a rejected adapter back to
        // INSTALLED.
        this.state = State.REJECTED;
    }

    public State state() { return state; }

    @Override
    public boolean consumeClick()
    {
        // The state is read once, so a concurrent reject cannot change the outcome halfway
        // through.
        State s = this.state;
        if (s == State.INSTALLED)
        {
            PSIKeyBindingAdapter a = this.installedAdapter;
            if (a != null)
            {
                // A delegate takes priority over this adapter's own native binding. Adapters must
                // not delegate in a cycle, or this call recurses without end.
                return a.consumeClick();
            }
            if (this.backend != null && this.nativeKeyBinding != null)
            {
                // Backend failures count as no click.
                try { return this.backend.consumeClick(this.nativeKeyBinding); }
                catch (Throwable t) { return false; }
            }
            return false;
        }
        // PENDING or REJECTED: no click.
        return false;
    }
}
