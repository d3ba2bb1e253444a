/*
 * Runs every licensing call to the native library one at a time and loads that library on first
 * use. Each forwarding method takes an object the caller has already filled, locks the SyncHook
 * class object, and passes the object to the static LicInterface, which writes the results back
 * into that same object. The static initializer reads LumClient.path only once, when this class is
 * first initialized, so a path given to LumClient.getLumClient(path) must be set before the first
 * call that reaches LumCoreClient. Later changes to the path have no effect.
 */
package com.ibm.LUMClient;

/**
 * Core Class
 * 
 * Loads the native library and forwards all calls to LicInterface, one call
 * at a time, synchronized on the SyncHook class.
 */

class LumCoreClient implements LicenseConstants {
    private static LumCoreClient lumCoreCLient = null;

    private LumCoreClient() {

    }

    // its class object is the shared lock for all native calls
    public class SyncHook{}
	
    /**
     * Filled by the expression at the head of each synchronized block on the first native call.
     * Class.forName returns the same Class object for a name in the same loader, so threads that
     * race to fill it still lock the same monitor.
     */
    static Class syncHookClass;

    public void requestLicense(LicenseTransaction transaction) {
        // The conditional both caches and returns the lock object. Because the lock is a class
        // object and not this instance, it covers all callers in the VM.
        synchronized(syncHookClass == null
                ? syncHookClass = classForName("com.ibm.LUMClient.LumCoreClient$SyncHook")
                : syncHookClass) {
		    // The native side fills the transaction in place, and LumClient reads the results from
		    // that object after this returns.
		    interFace.lumRequest(transaction);
		}
	}

    public void setOption(LicenseTransaction transaction) {
        synchronized(syncHookClass == null
                ? syncHookClass = classForName("com.ibm.LUMClient.LumCoreClient$SyncHook")
                : syncHookClass) {
		    interFace.lumSetOption(transaction);
		}
	}

    public String getErrMsg(long errorcode) {
        synchronized(syncHookClass == null
                ? syncHookClass = classForName("com.ibm.LUMClient.LumCoreClient$SyncHook")
                : syncHookClass) {
		    return interFace.lumGetErrorMessage(errorcode);
		}
	}

    public void requestCompound(trybuyTransaction transactions) {
        synchronized(syncHookClass == null
                ? syncHookClass = classForName("com.ibm.LUMClient.LumCoreClient$SyncHook")
                : syncHookClass) {
		   interFace.lumRequestCompound(transactions);
		}
	}

	public void addNodelocked(trybuyTransaction transactions) {
        synchronized(syncHookClass == null
                ? syncHookClass = classForName("com.ibm.LUMClient.LumCoreClient$SyncHook")
                : syncHookClass) {
		   interFace.lumAddNodelocked(transactions);
		}
	}

	/**
	 * Used by LumClient.addTryBuy as the first of three steps. Its status decides whether
	 * requestCompound and addNodelocked run.
	 */
	public void getTarget(trybuyTransaction transactions) {		
        synchronized(syncHookClass == null
                ? syncHookClass = classForName("com.ibm.LUMClient.LumCoreClient$SyncHook")
                : syncHookClass) {
		   interFace.lumGetTarget(transactions);
		}
	}

    public void releaseLicense(LicenseTransaction transaction) {
        synchronized(syncHookClass == null
                ? syncHookClass = classForName("com.ibm.LUMClient.LumCoreClient$SyncHook")
                : syncHookClass) {
		    interFace.lumRelease(transaction);
		}
	}

    public void checkIn(LicenseTransaction transaction) {
        synchronized(syncHookClass == null
                ? syncHookClass = classForName("com.ibm.LUMClient.LumCoreClient$SyncHook")
                : syncHookClass) {
		    interFace.lumCheckIn(transaction);
		}
	}

	public void getAddLicData(LicenseTransaction transaction){
        synchronized(syncHookClass == null
                ? syncHookClass = classForName("com.ibm.LUMClient.LumCoreClient$SyncHook")
                : syncHookClass) {
		   interFace.lumGetAddData(transaction);
		}
	}

    public void cleanUp(LicenseTransaction transaction) {
        synchronized(syncHookClass == null
                ? syncHookClass = classForName("com.ibm.LUMClient.LumCoreClient$SyncHook")
                : syncHookClass) {
		    interFace.lumCleanUp(transaction);
		}
	}

    public void initSession(String vendorID, LicenseTransaction obj) {
        synchronized(syncHookClass == null
                ? syncHookClass = classForName("com.ibm.LUMClient.LumCoreClient$SyncHook")
                : syncHookClass) {
            interFace.lumInit(vendorID, obj);
        }
    }

    /**
     * Ensure singleton per VM
     * 
     * @return a LumCoreClient object
     */
    public static synchronized LumCoreClient getLumCoreClient() {
		// The method is static synchronized, so concurrent first calls still create only one
		// instance.
		if (lumCoreCLient == null)
			lumCoreCLient = new LumCoreClient();
		return lumCoreCLient;
	}

	public void configureClient(LumDirectBinding obj){
        synchronized(syncHookClass == null
                ? syncHookClass = classForName("com.ibm.LUMClient.LumCoreClient$SyncHook")
                : syncHookClass) {
		   interFace.lumConfigureClient(obj);
		}
	}

	public void reserveOffLine(LumOffLine obj){
        synchronized(syncHookClass == null
                ? syncHookClass = classForName("com.ibm.LUMClient.LumCoreClient$SyncHook")
                : syncHookClass) {
		    interFace.lumReserveOffLine(obj);
		}
	}

	public void handbackOffLine(LumOffLine obj){
        synchronized(syncHookClass == null
                ? syncHookClass = classForName("com.ibm.LUMClient.LumCoreClient$SyncHook")
                : syncHookClass) {
		    interFace.lumHandbackOffLine(obj);
		}
	}

	public void getServerInfo(ServerInfo obj){
        synchronized(syncHookClass == null
                ? syncHookClass = classForName("com.ibm.LUMClient.LumCoreClient$SyncHook")
                : syncHookClass) {
		    interFace.lumGetServerInfo(obj);
		}
	}

	public void getCurrentUsers(CurrentUsers obj){
        synchronized(syncHookClass == null
                ? syncHookClass = classForName("com.ibm.LUMClient.LumCoreClient$SyncHook")
                : syncHookClass) {
		    interFace.lumGetCurrentUsers(obj);
		}
	}

	public void getProductInfo(ProductInfo obj){
        synchronized(syncHookClass == null
                ? syncHookClass = classForName("com.ibm.LUMClient.LumCoreClient$SyncHook")
                : syncHookClass) {
		   interFace.lumGetProductInfo(obj);
		}
	}

	/**
	 * Static initializers run in textual order, so this field is constructed before the
	 * library-loading block below runs.
	 */
	static LicInterface interFace = new LicInterface();

	private static java.lang.String jnipath = null;

	/**
	 * do the binding with the underlying native library
	 */
	static {
		// Called from LumClient methods, so getLumClient(path) has already stored its path by this
		// point, provided it ran first.
		jnipath = LumClient.path;
		if (jnipath == null) {
			try {
				// If i4clntjni cannot be found, i4trybuyjni is tried next. When both fail, the
				// first error is rethrown so the caller sees why the main library failed. Because
				// the error leaves class initialization, later uses of this class fail with
				// NoClassDefFoundError.
				System.loadLibrary("i4clntjni");
			} catch (UnsatisfiedLinkError toThrow) {
				try {
	                System.loadLibrary("i4trybuyjni");
				} catch (UnsatisfiedLinkError ignore) {
	                throw toThrow;
				}
			}
		} else {
			// System.load needs an absolute file name, unlike loadLibrary, which searches the
			// library path.
			System.load(jnipath);
		}
	}
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        }
        catch (ClassNotFoundException e) {
            // Turns the checked exception into an Error so this can be called inside the
            // synchronized expression without a try block.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
