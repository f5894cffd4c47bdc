package com.calbeza.eurotaxi;

import android.content.Context;

public final class ReportReasonStoreSingleton extends ReportReasonStore {

    private Context appContext;
    private static ReportReasonStoreSingleton instance;

    private ReportReasonStoreSingleton(Context context) {
        super();
        this.appContext = context;
    }

    /**
     * Built once with the application context; later calls return the same store, so every screen
     * shares one reason list.
     */
    public static ReportReasonStoreSingleton getInstance(Context context) {
        if (instance == null) {
            org.a.a.c.c_2 previousBinder = org.a.a.c.c_2.a((org.a.a.c.c_2) null);
            instance = new ReportReasonStoreSingleton(context.getApplicationContext());
            instance.init();
            org.a.a.c.c_2.a(previousBinder);
        }
        return instance;
    }

    private void init() {
    }
}
