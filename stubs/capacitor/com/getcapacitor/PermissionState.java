// Stand-in for Capacitor's Android bridge (the real library cannot run here: see README).
package com.getcapacitor;

/** Whether every permission behind an alias is granted. */
public enum PermissionState {
    /**
     * Only two states exist in this stub; Capacitor's enum also has PROMPT and
     * PROMPT_WITH_RATIONALE.
     */
    GRANTED,
    DENIED
}
