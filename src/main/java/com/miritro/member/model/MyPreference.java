/*
 * Gives the app one shared handle to the private SharedPreferences file "trustepaymemberversion".
 */
package com.miritro.member.model;

import android.content.Context;
import android.content.SharedPreferences;

public class MyPreference {
    private static MyPreference myPreference;

    private SharedPreferences preference;

    private MyPreference(Context context){
        preference = context.getSharedPreferences("trustepaymemberversion", Context.MODE_PRIVATE);
    }

    /**
     * The first call builds the instance from its context; later calls ignore their context and
     * return that same instance.
     */
    public static MyPreference getMyPreference(Context context){
        if(myPreference == null){
            myPreference = new MyPreference(context);
        }
        return myPreference;
    }

    public SharedPreferences getPreference(){
        return preference;
    }
}
