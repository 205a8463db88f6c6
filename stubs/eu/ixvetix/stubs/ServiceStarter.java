package eu.ixvetix.stubs;

import android.content.ComponentName;
import android.content.Intent;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Stand-in for Android's service start: where Robolectric only records a started intent, this
 * hands it on to the running service as the OS would (see Phone.deliver).
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class ServiceStarter extends ShadowContextImpl {

	@Override
	@Implementation
	protected ComponentName startService(Intent service) {
		ComponentName name = super.startService(service);
		Phone.deliver(service);
		return name;
	}
}
