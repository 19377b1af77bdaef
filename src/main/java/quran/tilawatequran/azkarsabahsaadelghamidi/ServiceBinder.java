package quran.tilawatequran.azkarsabahsaadelghamidi;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Handed to bound clients; the weak reference keeps the binder from holding the service.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
