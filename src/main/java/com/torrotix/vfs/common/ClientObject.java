/*
 * Lets objects such as ClientPathEntry serialize themselves to a Jettison JSONObject.
 */
package com.torrotix.vfs.common;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public interface ClientObject {

    public JSONObject toJSON()
    throws JSONException;
}
