package us.velvivan.android.syncmate;

/**
 * Account constants for the sync adapter
 */
public class Constants {

    // Account type
    public static final String ACCOUNT_TYPE = "us.velvivan.android.syncmate";
    
    // Account
    public static final String ACCOUNT_LABEL = "local@device.example";


}
