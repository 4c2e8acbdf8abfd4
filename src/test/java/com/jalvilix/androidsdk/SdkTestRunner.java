package com.jalvilix.androidsdk;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric with the Apache HTTP client the SDK uses taken whole from its own jar: android-all
 * carries a few classes of the old framework client under the same names, which do not fit it.
 */
public class SdkTestRunner extends RobolectricTestRunner {

    public SdkTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Packages and classes not acquired are loaded from the test class path, not the sandbox,
        // so the SDK gets the classes of its own jar.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.")
                // also a class: sandboxes are shared by configurations that differ in packages only
                .doNotAcquireClass("org.apache.http.conn.ssl.SSLSocketFactory")
                .build();
    }
}
