package com.ibm.LUMClient;

/**
 * Public entry point of the license client. One instance is shared per VM and every call is
 * forwarded to the LumCoreClient singleton. Each call builds a fresh transaction object, which the
 * native library fills in and which is then returned or read for its status.
 */
public class LumClient implements LicenseConstants {
    private String vendorID = "";
    /**
     * This is read only once, by the static initializer of LumCoreClient. It must therefore be set
     * before LumCoreClient is first used, or the native library is loaded from the library path
     * instead.
     */
    protected static String path = null;

    // singleton per VM
    private static LumClient lumCLient = null;
    /**
     * The shown code never reads or writes this vector.
     */
    private java.util.Vector licenseTransactionVector = new java.util.Vector();

    /**
     * Set the use try and buy flag
     * 
     * @param useOpenTargetTryAndBuy
     *            when true, addTryBuy uses an open target (type 1, id -1)
     */
    public void setUseOpenTargetTryAndBuy(boolean useOpenTargetTryAndBuy) {
        this.useOpenTargetTryAndBuy = useOpenTargetTryAndBuy;
    }

    /**
     * Get the status of the try and buy flag
     * 
     * @return true if addTryBuy uses an open target
     */
    public boolean isUseOpenTargetTryAndBuy() {
        return useOpenTargetTryAndBuy;
    }

    private LumClient() {
    }

    /**
     * constructor that sets the path of the JNI library file
     * 
     * @param path
     */
    private LumClient(String path) {
    	// This static field is assigned on purpose rather than an instance field, because
    	// LumCoreClient reads it statically while its class initializes.
    	LumClient.path = path;
    }

    /**
     * This method creates a LicenseTransaction object, and passes it to the
     * LumCoreClient object where it is sent to the native LumClient library to
     * be filled with data for the vendor specified by the vendor ID.
     * 
     * @param VendorID
     *            This parameter is a String containing the unique vendor
     *            identifier. (required)
     * @return The LicenseTransaction Class object filled by the native
     *         library.
     * 
     * @throws IllegalArgumentException
     *             if the vendor ID is null
     **/

    public LicenseTransaction initSession(String VendorID)
            throws java.lang.IllegalArgumentException {
        // The transaction is created before the vendor check, so a null vendor ID throws before
        // any native call is made.
        LicenseTransaction obj = new LicenseTransaction();
        // The vendor ID goes to the native call as a separate argument and is not stored in the
        // transaction.
        if (VendorID != null)
            LumCoreClient.getLumCoreClient().initSession(VendorID, obj);
        else
            throw new IllegalArgumentException("the Vendor id is null");
        return obj;
    }

    /**
     * Returns a per VM singleton LumClient instance
     * 
     * @return the shared LumClient
     */
    public static synchronized LumClient getLumClient() {
        // This is synchronized, so concurrent first callers all receive the same instance.
        if (lumCLient == null) {
            lumCLient = new LumClient();
        }
        return lumCLient;
    }

    /**
     * Returns a per VM singleton LumClient instance. The path is only used if
     * the instance has not been created yet.
     * 
     * @param path the full path of the JNI library file to load, or null to
     *            load it from the library path
     * @return the shared LumClient
     */
    public static LumClient getLumClient(String path) {
        // This is not synchronized, unlike getLumClient(). If the instance already exists, whether
        // it was made with or without a path, the given path is ignored and the library location
        // cannot be changed. The same holds once LumCoreClient has loaded its library, even if the
        // instance is created later.
        if (lumCLient == null) {
            lumCLient = new LumClient(path);
        }
        return lumCLient;
    }

    /**
     * This method creates a LicenseTransaction object, and passes it to the
     * LumCoreClient object where it is used to request the number of seats for
     * the license specified by the acid.
     * 
     * @param IProduct
     *            This parameter is an integer value indicating the ProductID of
     *            the requested Product.
     * @param IProdVers
     *            This parameter is an integer specifying the product version of
     *            the Product specified by the productId parameter.
     * @param IProdRel
     *            This parameter is a String containing the release of the
     *            product specified by the Product ID.
     * @param NumberOfSeats
     *            This parameter is an integer specifying the number of seats
     *            that are checked out.
     * @param checkOut
     *            check-out value passed on with the transaction.
     * @param skipTransaction
     *            skip-transaction flag passed on with the transaction.
     * @param acid
     *            This parameter is a String that is the unique ID of the product
     *            token (acid).
     * @param Serial
     *            This parameter is a String representing the serial number of
     *            the license designated to carry out the transaction.
     * @param AdvancedOptions
     *            A byte array containing the advanced options.
     * @return The LicenseTransaction Class object with the result of the
     *         request.
     * @throws IllegalArgumentException
     *             if any of the object arguments is null
     */
    public LicenseTransaction requestLicense(int IProduct, int IProdVers,
            String IProdRel, int NumberOfSeats, int checkOut,
            boolean skipTransaction, String acid, String Serial,
            byte[] AdvancedOptions) throws java.lang.IllegalArgumentException {
        // Passes empty strings, not null, for user, group and node ID. The full overload rejects
        // null for these values.
        return requestLicense(IProduct, IProdVers, IProdRel, NumberOfSeats,
                checkOut, skipTransaction, acid, Serial, AdvancedOptions, "",
                "", "");
    }

    /**
     * Like the short overload, but also carries the requesting user, group and node IDs. Every
     * object argument is checked for null before anything is sent to the native library.
     */
    public LicenseTransaction requestLicense(int IProduct, int IProdVers,
            String IProdRel, int NumberOfSeats, int checkOut,
            boolean skipTransaction, String acid, String Serial,
            byte[] AdvancedOptions, String requestUserId, String requestGroupId,
            String requestNodeId) throws java.lang.IllegalArgumentException {

        if (IProdRel == null)
            throw new IllegalArgumentException("the product version is null");

        if (acid == null)
            throw new IllegalArgumentException("the acid is null");

        if (Serial == null)
            throw new IllegalArgumentException("the serial number is null");

        if (AdvancedOptions == null)
            throw new IllegalArgumentException(
                    "the advanced options array is null");

        if (requestUserId == null)
            throw new IllegalArgumentException("the user id is null");

        if (requestGroupId == null)
            throw new IllegalArgumentException("the group id is null");

        if (requestNodeId == null)
            throw new IllegalArgumentException("the node id is null");

		// The vendor ID sent here comes from this instance's field, not from the ID given to
		// initSession.
		LicenseTransaction obj = new LicenseTransaction(vendorID,
                IProdVers, IProdRel, IProduct, NumberOfSeats,
                skipTransaction, checkOut, acid, Serial, AdvancedOptions, requestUserId,
                requestGroupId, requestNodeId);
        // The native call fills the same object that is returned, so callers read the outcome,
        // such as the transaction ID and status, from the return value.
        LumCoreClient.getLumCoreClient().requestLicense(obj);
        return obj;
    }

    /**
     * This method creates a LicenseTransaction object, and passes it to the
     * LumCoreClient object where it is used to release the license of the
     * given transaction.
     * 
     * @param transactID
     *            This parameter is an integer value identifying the
     *            transaction to release.
     * @return The LicenseTransaction Class object with the result of the
     *         release.
     */
    public LicenseTransaction releaseLicense(int transactID) {
        // Only the transaction ID is set here. Every other field keeps the default given by the
        // no-argument constructor.
        LicenseTransaction obj = new LicenseTransaction();
        obj.setTransactionID(transactID);
        LumCoreClient.getLumCoreClient().releaseLicense(obj);
        return obj;
    }

    /**
     * This method passes an option for the given vendor to the Client
     * Library, which sets options that are required in the transaction.
     * 
     * @param VendorID -
     *            This parameter is String containing the unique vendor
     *            identifier.
     * @param IntOption -
     *            This parameter is an integer specifying the identifier of the
     *            option.
     * @param OptionValue -
     *            This parameter is a String specifying the value of the
     *            option.
     * @return long server status value
     * 
     * @throws IllegalArgumentException
     *             if the vendor ID or the option value is null
     * 
     */
    public long setOption(String VendorID, int IntOption, String OptionValue)
            throws java.lang.IllegalArgumentException {
        if (VendorID == null)
            throw new IllegalArgumentException("the VendorID is null");
        if (OptionValue == null)
            throw new IllegalArgumentException("the Value option is null");

        // The caller gets only the server status back. The filled transaction object is not
        // returned.
        LicenseTransaction obj = new LicenseTransaction();
        obj.setVendorID(VendorID);
        obj.setIntOption(IntOption);
        obj.setValue(OptionValue);
        LumCoreClient.getLumCoreClient().setOption(obj);
        return obj.getServerStatus();
    }

    /**
     * This method uses the Client Library to add a try &amp; buy license: it
     * gets the target, requests the compound token and adds it as a
     * nodelocked token. It stops at the first step with a non-zero status.
     * 
     * @param IProduct -
     *            This parameter is the productID of the product.
     * @param IProdRel -
     *            This parameter is a String containing the Release of the
     *            product specified by the Product ID.
     * @param fileName -
     *            This parameter is a java.lang.String containing the file name
     *            of the try &amp; buy certificate file.
     * @param StartDate -
     *            This parameter is a long integer that specifies the start
     *            date.
     * @return long The status value.
     * 
     * @throws IllegalArgumentException
     *             if the release or the file name is null
     * @throws SecurityException
     *             if the certificate file cannot be read
     */
    public long addTryBuy(int IProduct, String IProdRel, String fileName,
            long StartDate) throws java.lang.IllegalArgumentException,
            java.lang.SecurityException {
        if (IProdRel == null)
            throw new IllegalArgumentException("the product version is null");
        if (fileName == null)
            throw new IllegalArgumentException("the trybuyFile is null");

        // Only readability is checked here, so a missing file and an unreadable file both give the
        // same SecurityException. The file is passed on by name to the native library, not read by
        // Java.
        java.io.File ios = new java.io.File(fileName);

        if (!ios.canRead())
            throw new SecurityException("Can't find the try & buy certificate file ");

        trybuyTransaction trybuytransaction = new trybuyTransaction();
        // The target is fetched first. Its status, read below, decides whether the remaining steps
        // run.
        LumCoreClient.getLumCoreClient().getTarget(trybuytransaction);

        // The override is applied after getTarget, so it replaces whatever target the native
        // library returned. The status check below still uses the status from getTarget.
        if (useOpenTargetTryAndBuy) {
            trybuytransaction.targetType = 1;
            trybuytransaction.targetID = -1;
        }

        // Each step writes its status into the same transaction object, so the status must be read
        // right after each call. The next call would overwrite it.
        long status = trybuytransaction.getStatus();
        if (status != 0)
            return status;
        else {
            trybuytransaction.setstartDate(StartDate);
            trybuytransaction.setproductVersion(IProdRel);
            trybuytransaction.setproductID(IProduct);
            trybuytransaction.setfileName(fileName);
            // The compound request reuses the target fields already stored in the transaction by
            // getTarget or by the open-target override.
            LumCoreClient.getLumCoreClient().requestCompound(trybuytransaction);
            long status2 = trybuytransaction.getStatus();
            if (status2 != 0)
                return status2;
            else {
                // This runs only when both earlier steps returned status 0. A status of 0 returned
                // from here means all three steps succeeded.
                LumCoreClient.getLumCoreClient().addNodelocked(trybuytransaction);
                long status3 = trybuytransaction.getStatus();
                if (status3 != 0)
                    return status3;
                else
                    return status3;
            }
        }
    }

    /**
     * This method retrieves the message text for a status code from the
     * Client Library.
     * 
     * @param errorCode -
     *            the status code to look up
     * @return the message text
     */
    public String getErrMsg(long errorCode) {
        // The message text comes from the native library and uses the same code space as the
        // status values returned by the other methods.
        return LumCoreClient.getLumCoreClient().getErrMsg(errorCode);
    }

    /**
     * This method uses the Client Library to check in the license of a
     * transaction.
     * 
     * @param transactID -
     *            This parameter is an integer identifying the transaction.
     * @return LicenseTransaction Class object with the result of the
     *         check-in-request.
     * 
     */
    public LicenseTransaction checkIn(int transactID) {
        LicenseTransaction obj = new LicenseTransaction();
        // Only the transaction ID is set before the check-in. The result is read from the returned
        // object.
        obj.setTransactionID(transactID);
        LumCoreClient.getLumCoreClient().checkIn(obj);
        return obj;
    }

    /**
     * This method uses the Client Library to clean up the session.
     * 
     * @return LicenseTransaction Class object containing the properties related
     *         to cleaning up a session.
     * 
     */
    public LicenseTransaction cleanUp() {
        LicenseTransaction obj = new LicenseTransaction();
        LumCoreClient.getLumCoreClient().cleanUp(obj);
        return obj;

    }

    /**
     * This method retrieves the additional license data of a transaction.
     * 
     * @param transactID -
     *            This parameter is a integer specifying the ID of the
     *            transaction.
     * @param LicenseDataLen -
     *            This parameter is a integer specifying the maximum size of the
     *            data returned.
     * 
     * 
     * @return LicenseTransaction Class object with the retrieved transaction ID
     *         and license data
     */
    public LicenseTransaction getAddLicenseData(int transactID,
            int LicenseDataLen) {
        LicenseTransaction obj = new LicenseTransaction();
    	obj.setTransactionID(transactID);
    	// This is the maximum size of the license data the native call may return. It is passed on
    	// without any range check.
    	obj.setLicenseDataLen(LicenseDataLen);
        LumCoreClient.getLumCoreClient().getAddLicData(obj);
        return obj;
    }

    /**
     * <b> configureClient </b> configures the client startup variables of the
     * Client Library so that these can be used at runtime.
     * 
     * @param maxRetry -
     *            int maximum number of retries.
     * @param maxTimeout -
     *            int maximum time-out value.
     * @param sysServerType -
     *            int containing the server type.
     * @param clientName -
     *            String containing the host name of the client.
     * @param sysServerName -
     *            String[] containing the host names or IP addresses of the
     *            license servers.
     * @param sysServerPort -
     *            String[] containing the server types.
     * @param sysServerNumber -
     *            int[] containing the server ports.
     * 
     * @return LumDirectBinding a Class object containing all the client startup
     *         variables
     * 
     * @throws IllegalArgumentException
     *             if one of the arrays is null
     */
    public LumDirectBinding configureClient(int maxRetry, int maxTimeout,
            int sysServerType, String clientName, String[] sysServerName,
            String[] sysServerPort, int[] sysServerNumber)
            throws java.lang.IllegalArgumentException {
        // Only the arrays are checked for null. clientName may be null, and the array lengths are
        // not compared with each other.
        if (sysServerName == null)
            throw new IllegalArgumentException("the ServerNames array is null");

        if (sysServerPort == null)
            throw new IllegalArgumentException("the ServerTypes array is null");

        if (sysServerNumber == null)
            throw new IllegalArgumentException("the ServerPorts array is null");

        LumDirectBinding obj = new LumDirectBinding(maxRetry, maxTimeout,
                sysServerType, clientName, sysServerName,
                sysServerPort, sysServerNumber);
        LumCoreClient.getLumCoreClient().configureClient(obj);
        return obj;
    }

    /**
     * <b> reserveOffLine </b> creates an off-line reservation for a node
     * before it leaves the network.
     * 
     * @param Iproduct
     *            int product identifier
     * @param version
     *            String containing the Version of the product specified by the
     *            Iproduct parameter.
     * @param serial
     *            String containing the serial number of tokens
     * @param rtPeriod
     *            char for the reservation period
     * @param resForever
     *            char flag of the reservation
     * @param userPass
     *            String representing the password entered by the user to
     *            shield the reservation from any other user.
     * @param advanceOpts
     *            byte[] containing the advanced options.
     * 
     * @return long status value
     * 
     * @throws IllegalArgumentException
     *             if any of the object arguments is null
     */
    public long reserveOffLine(int Iproduct, String version, String serial,
            char rtPeriod, char resForever, String userPass,
            byte[] advanceOpts) throws java.lang.IllegalArgumentException {
        if (version == null)
            throw new IllegalArgumentException("the product version is null");
        if (userPass == null)
            throw new IllegalArgumentException("the user password is null");
        if (serial == null)
            throw new IllegalArgumentException("the serial number is null");
        if (advanceOpts == null)
            throw new IllegalArgumentException("AdvancedOptions == null");

        // The reservation period, the forever flag and the password are set after construction
        // because the constructor takes only the fields shared with handbackOffLine.
        LumOffLine obj = new LumOffLine(Iproduct, version, serial, advanceOpts);
        obj.setResPeriod(rtPeriod);
        obj.setFlag(resForever);
        obj.setUserPassword(userPass);

        LumCoreClient.getLumCoreClient().reserveOffLine(obj);
        return obj.getStatus();

    }

    /**
     * This method hands back an off-line reservation through the Client
     * Library.
     * 
     * @param Iproduct
     *            int containing the product identifier
     * @param version
     *            String containing the Version of the product specified by the
     *            Iproduct parameter.
     * @param serial
     *            String containing the serial number of the token.
     * @param advanceOpts
     *            byte[] containing the advanced options.
     * @return long the status of the operation
     * 
     * @throws IllegalArgumentException
     *             if any of the object arguments is null
     */
    public long handbackOffLine(int Iproduct, String version, String serial,
            byte[] advanceOpts) throws java.lang.IllegalArgumentException {

        if (version == null)
            throw new IllegalArgumentException("the product version is null");
        if (serial == null)
            throw new IllegalArgumentException("the serial number is null");
        if (advanceOpts == null)
            throw new IllegalArgumentException("AdvancedOptions == null");
        // Uses the same constructor as reserveOffLine but sets no reservation period, flag or
        // password.
        LumOffLine obj = new LumOffLine(Iproduct, version, serial, advanceOpts);
        LumCoreClient.getLumCoreClient().handbackOffLine(obj);
        return obj.getStatus();
    }

    /**
     * Retrieves server information for the number of servers specified using
     * the <b>numServers</b>.
     * 
     * @param transactID
     *            int identifying a transaction set up by the requestLicense
     *            method. Must not be less than -1.
     * @param numServers
     *            int representing the maximum number of servers that are
     *            returned. Must be greater than 0.
     * @return ServerInfo Class object containing the server information
     * @throws IllegalArgumentException
     *             if one of the arguments is out of range
     */
    public ServerInfo getServerInfo(int transactID, int numServers)
            throws java.lang.IllegalArgumentException {

        // A value of -1 is allowed, so the lowest accepted transaction ID is -1. Any value of -2
        // or lower is rejected.
        if (transactID < -1)
            throw new IllegalArgumentException("Incorrect Transaction ID");
        if (numServers <= 0)
            throw new IllegalArgumentException("Incorrect number of servers");

        ServerInfo obj = new ServerInfo(transactID, numServers);
        LumCoreClient.getLumCoreClient().getServerInfo(obj);
        return obj;

    }

    /**
     * Returns a list of users for a given product specified by the Product
     * ID, optionally for one user specified by the User ID parameter.
     * 
     * @param productID
     *            int representing the product. Must be greater than 0.
     * @param userID
     *            String identifying the user.
     * @param usersMatches
     *            int containing the number of requested users matches. Must
     *            be greater than 0.
     * @return CurrentUsers Class object containing all the current users
     *         information
     * @throws IllegalArgumentException
     *             if one of the numbers is out of range
     */
    public CurrentUsers getCurrentUsers(int productID, String userID,
            int usersMatches) throws java.lang.IllegalArgumentException {
        // userID is not checked, so null is passed on to the native library unchanged.
        if (usersMatches <= 0)
            throw new IllegalArgumentException("Incorrect size");
        if (productID <= 0)
            throw new IllegalArgumentException("Incorrect product ID");

        CurrentUsers obj = new CurrentUsers(productID, userID, usersMatches);
        LumCoreClient.getLumCoreClient().getCurrentUsers(obj);
        return obj;
    }

    /**
     * Retrieves the configuration data of a specified product.
     * 
     * @param option
     *            int designating the server location (between 0 and 3).
     * @param id
     *            int representing the identifier of the product. The value is
     *            set to -1 if the id parameter is not required.
     * @param itemCount
     *            int containing the maximum number of items returned. Must be
     *            greater than 0.
     * @param advancedOptions
     *            int[] containing the advanced options.
     * @return ProductInfo Class object containing the attributes and their values
     *         for the product.
     * @throws IllegalArgumentException
     *             if one of the arguments is out of range or null
     */

    public ProductInfo getProductInfo(int option, int id, int itemCount,
            int[] advancedOptions) throws java.lang.IllegalArgumentException {

        // Accepted server locations are 0, 1, 2 and 3. For example, 4 or -1 is rejected.
        if (option < 0 || option > 3)
            throw new IllegalArgumentException(
                    "illegal server location (must be between 0 and 3)");
        // A value of -1 is allowed and means the product ID is not required. Any value of -2 or
        // lower is rejected.
        if (id <= -2)
            throw new IllegalArgumentException("Incorrect product ID");
        if (itemCount <= 0)
            throw new IllegalArgumentException("Incorrect size");
        if (advancedOptions == null)
            throw new IllegalArgumentException("AdvancedOptions == null");

        ProductInfo obj = new ProductInfo(option, id, itemCount, advancedOptions);
        LumCoreClient.getLumCoreClient().getProductInfo(obj);
        return obj;
    }
    /**
     * This is an instance field, so the flag belongs to the shared singleton and, once set,
     * affects addTryBuy for every caller in the VM.
     */
    private boolean useOpenTargetTryAndBuy = false;
}
