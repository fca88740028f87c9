package com.elvalio.stubs;

import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.android.sdksandbox.flags.FeatureFlagsImpl;
import com.android.sdksandbox.flags.Flags;

import java.lang.reflect.Field;

/**
 * The host's part that Robolectric on SDK 35 lacks: with the sdk-sandbox flag
 * FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT on, it fails to launch an ActivityGroup's child
 * activity, so this turns the flag off before an activity is built.
 */
public final class HostQuirks {

	private HostQuirks() {
	}

	public static void allowEmbeddedActivities() throws ReflectiveOperationException {
		FakeFeatureFlagsImpl flags = new FakeFeatureFlagsImpl(new FeatureFlagsImpl());
		flags.setFlag(Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
		Field field = Flags.class.getDeclaredField("FEATURE_FLAGS");
		field.setAccessible(true);
		field.set(null, flags);
	}
}
