package weldavex;

import android.telephony.TelephonyManager;

import com.android.internal.telephony.ITelephony;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowTelephonyManager;

/**
 * Robolectric runner that loads the ITelephony stand-in from stubs/ instead of SDK 35's copy,
 * which lacks the methods the app calls. The host offers no telephony service behind it:
 * robolectric.properties installs ShadowNoTelephonyService, so TelephonyManager.getITelephony()
 * gives null, as on a device without one.
 */
public class TelephonyTestRunner extends RobolectricTestRunner {

	public TelephonyTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquireClass("com.android.internal.telephony.ITelephony").build();
	}

	@Implements(TelephonyManager.class)
	public static class ShadowNoTelephonyService extends ShadowTelephonyManager {

		@Implementation
		protected static ITelephony getITelephony() {
			return null;
		}
	}
}
