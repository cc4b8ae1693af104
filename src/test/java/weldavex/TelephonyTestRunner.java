package weldavex;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric runner that loads the ITelephony stand-in from stubs/ instead of SDK 35's copy,
 * which lacks the methods the app calls. SDK 35's ITelephony$Stub is kept out too: its proxy does
 * not implement the stand-in, so TelephonyManager.getITelephony fails and the app's mITelephony
 * stays null, as on a device that offers no such service.
 */
public class TelephonyTestRunner extends RobolectricTestRunner {

	public TelephonyTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquireClass("com.android.internal.telephony.ITelephony")
				.doNotAcquireClass("com.android.internal.telephony.ITelephony$Stub").build();
	}
}
