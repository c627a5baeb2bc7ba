package app.install

import android.util.Log
import androidx.annotation.MainThread
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import java.util.concurrent.atomic.AtomicBoolean

/**
 * A lifecycle-aware observable that emits only new events to observers. In other words, only the first observer
 * registered after an event is emitted will be notified of that event (and so on). A rule of thumb is that this type
 * should be used for events in which an action should occur once and only one action, like navigation or showing a
 * snackbar.
 */
class SingleLiveEvent<T> : MutableLiveData<T>() {
    /**
     * One flag is shared by all observers, so the first one to consume a value clears it for the
     * rest.
     */
    private val pending = AtomicBoolean(false)

    @MainThread
    override fun observe(
        owner: LifecycleOwner,
        observer: Observer<in T>,
    ) {
        // A second observer is still registered; the warning only notes that it may miss events.
        if (hasActiveObservers()) {
            Log.w(
                "SingleLiveEvent",
                Throwable("Multiple observers registered but only one will be notified of changes."),
            )
        }

        // Observe the internal MutableLiveData
        super.observe(
            owner,
            { t ->
                if (pending.compareAndSet(true, false)) {
                    observer.onChanged(t)
                }
            },
        )
    }

    @MainThread
    override fun setValue(value: T?) {
        // The flag is set before dispatch so the wrapping observers see it as pending.
        pending.set(true)
        super.setValue(value)
    }

    fun reset() {
        pending.set(false)
        // Setting null with the flag cleared means observers are not notified of the reset.
        super.setValue(null)
    }
}
