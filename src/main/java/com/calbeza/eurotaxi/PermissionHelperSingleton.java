package com.calbeza.eurotaxi;

import android.content.Context;

public final class PermissionHelperSingleton extends PermissionHelper {

    private Context appContext;
    private static PermissionHelperSingleton instance;

    private PermissionHelperSingleton(Context context) {
        super(context);
        this.appContext = context;
    }

    /**
     * Created once on first call and kept for the process lifetime. It stores the application
     * context, so no Activity is retained.
     */
    public static PermissionHelperSingleton getInstance(Context context) {
        if (instance == null) {
            org.a.a.c.c_2 previousBinder = org.a.a.c.c_2.a((org.a.a.c.c_2) null);
            instance = new PermissionHelperSingleton(context.getApplicationContext());
            instance.init();
            org.a.a.c.c_2.a(previousBinder);
        }
        return instance;
    }

    private void init() {
    }
}
