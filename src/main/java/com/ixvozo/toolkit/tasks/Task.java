package com.ixvozo.toolkit.tasks;

import android.content.Context;
import android.os.Message;

import java.io.File;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import com.ixvozo.toolkit.license.LicenseInfo;

public abstract class Task {
    public Object[] arguments = null;
    public HashMap values = null;
    protected LicenseInfo session = null;
    public File storageFile = null;
    public JSONObject data = null;
    public JSONObject extra = null;

    /**
     * Default accepts every packet; subclasses override this to filter.
     */
    public boolean accept(final Context context, final Object packet) {
        return true;
    }

    public boolean isPersistent() {
        return false;
    }

    public void setSession(LicenseInfo session) {
        this.session = session;
    }

    /**
     * Null key by default, meaning the task supplies no key.
     */
    public String getKey() {
        return null;
    }

    /**
     * Clears only the per-run fields; session and storageFile are kept.
     */
    public void reset() {
        this.arguments = null;
        this.values = null;
        this.data = null;
        this.extra = null;
    }

    /**
     * Returns -1 unless a subclass gives an explicit order.
     */
    public int getOrder() {
        return -1;
    }

    public boolean applyResponse(Context context, JSONArray response) {
        return true;
    }

    public void prepare(Context context) {
    }

    public boolean isExclusive() {
        return false;
    }

    public abstract boolean checkPreconditions(Context pContext);

    /**
     * Unlike accept, this defaults to false, so subclasses must opt in.
     */
    public boolean isSupported(Context context) { return false;}

    /**
     * Required from every subclass; ScheduledTask itself starts at REGULAR.
     */
    public abstract Priority getPriority();

    public abstract String getName();

    public abstract int getTimeout();

    public abstract boolean start(Context pContext);

    public abstract boolean process(Context pContext, Object pPacket);

    public abstract boolean handleMessage(Context context, Message message);
}
