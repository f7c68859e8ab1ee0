// Stand-in for Capacitor's Android bridge (the real library cannot run here: see README).
package com.getcapacitor;

import org.json.JSONArray;

/** A JSON array handed to the web layer. */
public class JSArray extends JSONArray {
}
