package com.torlator.api;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 * Factory providing instances of {@link TorlatorPlatform} implementations.<br/>
 * There can be various flavors of this implementation so-as implementation
 * details should not be available for client same as for security purposes.
 * </p>
 * 
 */
public final class TorlatorPlatformFactory {
    public static final String DEFAULT_IMPLEMENTATION = "default";
	private static final Map<String, String> providedImpl = new HashMap<String, String> ();
	
	static {
		providedImpl.put(DEFAULT_IMPLEMENTATION, "com.torlator.drm.TorlatorPlatformImpl");
	}
	
	private TorlatorPlatformFactory() {
	};

	/**
	 * Creates default distribution of {@link TorlatorPlatform} implementation.
	 *
	 * @param ctx
	 *            debuggable context devices throws exception
	 * @return Produces the {@link TorlatorPlatform} instance to use with IDP
	 *         protocol.
	 * @throws TorlatorStorageException 
	 * @throws DeviceConfigurationException 
	 * @throws IllegalAccessError
	 *             is thrown when application is debuggable. This library is
	 *             not allowed to run in debug mode.
	 */
    public static TorlatorPlatform createDefaultInstance(Context ctx, int storeBks) throws TorlatorStorageException, DeviceConfigurationException{
        checkDebugMode(ctx);
		return createInstance(ctx, DEFAULT_IMPLEMENTATION, storeBks, null);

    }

    public static TorlatorPlatform createDefaultInstance(Context ctx, int storeBks, String epubDir) throws TorlatorStorageException, DeviceConfigurationException{
        checkDebugMode(ctx);
        return createInstance(ctx, DEFAULT_IMPLEMENTATION, storeBks, epubDir);

    }
	
	/**
	 * Factory method to obtain named implementation of
	 * {@link TorlatorPlatform}. Returned {@code null} indicates that
	 * implementation of given name is unknown.
	 * 
	 * @param implementation
	 *            name of registered implementation
	 * @param ctx
	 *            debuggable context devices throws exception
	 * @return
	 * @throws TorlatorStorageException 
	 * @throws DeviceConfigurationException 
	 * @throws IllegalAccessError
	 *             is thrown when application is debuggable. This library is
	 *             not allowed to run in debug mode.
	 */
    public static TorlatorPlatform createInstance(String implementation, Context ctx, int storeBks, String epubDir) throws TorlatorStorageException, DeviceConfigurationException{
		checkDebugMode(ctx);
		String implementationName = providedImpl.get(implementation);
		if(implementationName == null)
			return null;
		
		return createInstance(ctx, implementation, storeBks, epubDir);
	}

    /**
	 * Registers new name of implementation which can be obtained using
	 * {@link #createInstance(String, Context, int, String)}
	 * 
	 * @param implementation
	 *            cannot be {@code null} or {@value #DEFAULT_IMPLEMENTATION}
	 * @param fqnClassName
	 *            full qualified name of implementation class, including package
	 *            name
	 */
	public static void register(String implementation, String fqnClassName) {
		if(implementation == null || implementation.equals(DEFAULT_IMPLEMENTATION))
			throw new IllegalArgumentException();
		
		providedImpl.put(implementation, fqnClassName);
	}
	
	private static TorlatorPlatform createInstance(Context ctx, String implementationName, int storeBks, String epubDir) throws TorlatorStorageException, DeviceConfigurationException{
		String implName = providedImpl.get(implementationName);
		
		TorlatorPlatform manager = null;
		try {
			Class<?> managerClass = Class.forName(implName);
			Constructor<?> constructor  = managerClass.getConstructor(Context.class, String.class);
			manager = (TorlatorPlatform) constructor.newInstance(ctx, epubDir);
            if(epubDir != null) {
                manager.init(storeBks, epubDir);
            } else {
                manager.init(storeBks);
            }
		} catch (TorlatorStorageException e) {
            tryClose(manager);
			throw e;
		} catch (DeviceConfigurationException e) {
            tryClose(manager);
            throw e;
		} catch (Exception e) {
	    	tryClose(manager);
			Log.e("TorlatorPlatformFactory", "Unable to create implementation instance", e);
			return null;
		}
		
		return manager;
	}
	
	private static void tryClose(TorlatorPlatform manager) {
		if(manager != null) {
			manager.close();
		}
	}

	private static void checkDebugMode(Context ctx) {
		ApplicationInfo appInfo = ctx.getApplicationInfo();
		boolean debug = (appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) > 0;
		if(debug)
			throw new IllegalAccessError("Torlator drm library cannot be run in debug mode");
	}

}
