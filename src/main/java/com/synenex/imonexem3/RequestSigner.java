package com.synenex.imonexem3;

import android.content.Context;

/*
* Builds the ID and KEY query parameters appended to authenticated API requests,
* derived from the stored device id and the current time.
*/

class RequestSigner {
    // class need not to be instantiated, and will be accessed publicly across application
    static String buildSignature(Context context)
    {
        long deviceId = Long.parseLong( SettingsStore.getCharValue("3",context) );
        long inc = System.currentTimeMillis() - 1451606400000L;
        long deviceKey = deviceId + (inc*41);
        long deviceId2 = deviceId * 1151;

        // reverse the id
        String finalId = "";
        for(int i = String.valueOf(deviceId2).length()-1; i >= 0; i--)
            finalId += String.valueOf(deviceId2).charAt(i);

        return "&ID="+finalId+"&KEY="+deviceKey;
    }
}
