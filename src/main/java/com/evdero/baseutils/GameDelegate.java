/*
 * Methods a game host supplies to manage an FB payload map and report resize state.
 */
package com.evdero.baseutils;

import java.util.HashMap;

public interface GameDelegate {
    void initFBPayload();
    void setFBPayload(HashMap<String, Object> map);
    HashMap<String, Object> getFBPayload();
    void invalidadeFBPayload();
    boolean hasResizeHappenned();
}
